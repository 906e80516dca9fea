/*
 * Stand-in for Google Play services' GoogleApiClient, which Maven Central does not serve. It only
 * gathers the APIs it is built with; it connects to no service.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private final List<Object> apis;

	private GoogleApiClient(List<Object> apis) {
		this.apis = apis;
	}

	public static class Builder {
		private final List<Object> apis = new ArrayList<Object>();

		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
