/*
 * Stand-in for Google Play services' app indexing API, which Maven Central does not serve: only
 * the API token that MainActivity hands to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.appindexing;

public final class AppIndex {
	public static final Object API = new Object();
}
