/*
 * Builds an Android settings screen with one general header and one header per configured scale,
 * reading the scale count from shared preferences. Each scale page loads the same preference
 * layout and then appends the scale number to every leaf preference's key and dependency, so each
 * scale keeps its own stored values. The static fields sa and scale_number pass the current
 * activity and scale number to the static helpers, so sa must be set before any fragment runs.
 * Both fragments re-sync their widgets from shared preferences on resume and on every change, and
 * each change sets the is-changed flag.
 */
package ch.syririo.sRechner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	List<Header> headers_all;
	/**
	 * Set in SettingsFragmentScale.onCreate just before the key rewrite, so each newly created
	 * scale fragment overwrites it.
	 */
	static String scale_number;
	static SettingsActivity sa;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments restored by super.onCreate, after the process was killed, read sa before any
		// headers are built.
		sa = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		
		sa = this;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The scale count is stored as a string, so a non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		int n_scales = Integer.valueOf(settings.getString(
				(String) getResources().getText(R.string.key_number_of_scales),
				(String) getResources().getText(
						R.string.default_number_of_scales)));

		headers_all = new ArrayList<Header>(); //alle headers laden
		loadHeadersFromResource(R.xml.pref_headers, headers_all);
		
		// The bound is inclusive, so the loop adds n_scales + 1 headers; with n_scales = 2 it adds
		// indexes 0, 1 and 2. pref_headers must hold at least that many headers.
		for(int i=0;i<=n_scales;i++){    //erste ist allgemein und danach n waagen
			target.add(headers_all.get(i));
		}
		setListFooter(LayoutInflater.from(this).inflate(R.layout.instruction_textview, null));
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding the headers on every resume lets a scale count changed in the general page
		// take effect on return.
		invalidateHeaders();
	}

	@Override
	public boolean isValidFragment(String fragmentName) {
		// Only these two fragment classes may be opened from a header.
		if (fragmentName.equals(SettingsFragmentScale.class.getName())) {
			return true;
		} else if (fragmentName.equals(SettingsFragmentGeneral.class.getName())) {
			return true;
		}
		return false;
	}

	private interface Command {
		void execute(Object target);
	}

	private class KeyChangeCommand implements Command {

		@Override
		public void execute(Object target) {
			changeKey((Preference) target);
		}
	}

	private class UpdateCommand implements Command {

		@Override
		public void execute(Object target) {
			updatePreference((Preference) target);
		}
	}

	/**
	 * Visits each top-level preference, and applyToPreference descends into groups so the command
	 * reaches only leaf preferences.
	 */
	private static void applyToPreferenceTree(Command command,
			PreferenceScreen preferenceScreen) {
		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
			final Preference preference = preferenceScreen.getPreference(i);
			applyToPreference(command, preference);

		}
	}

	private static void applyToPreference(Command command,
			final Preference preference) {
		if (preference instanceof PreferenceGroup) {
			final PreferenceGroup group = (PreferenceGroup) preference;
			for (int j = 0; j < group.getPreferenceCount(); j++) {
				applyToPreference(command, group.getPreference(j));
			}
		} else {
			command.execute(preference);
		}
	}

	/**
	 * Copies the stored value for the preference's current key into its widget. A list shows the
	 * entry label as its title, and a text field shows its raw text.
	 */
	private static void updatePreference(Preference preference) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sa);

		if (preference instanceof ListPreference) {

			final ListPreference listPreference = (ListPreference) preference;
			final String value = settings.getString(preference.getKey(),
					"?????");
			listPreference.setValue(value);
			CharSequence[] cs = listPreference.getEntries();
			// The stored value must be one of the list's entry values so that the index is valid.
			CharSequence title = cs[listPreference.findIndexOfValue(value)];
			listPreference.setTitle(title);

		}
		if (preference instanceof EditTextPreference) {
			final EditTextPreference editTextPref = (EditTextPreference) preference;
			final String value = settings.getString(preference.getKey(),
					"?????");
			editTextPref.setText(value);
			editTextPref.setTitle(value);
		}
		if (preference instanceof SwitchPreference) {
			final SwitchPreference switchPreference = (SwitchPreference) preference;
			final boolean value = settings.getBoolean(preference.getKey(), true);
			switchPreference.setChecked(value);
		}
	}
	

	
	
	
	/**
	 * Appends the scale number to the key, so key k on scale 3 becomes k3. The dependency gets the
	 * same suffix, so it points to the sibling on the same scale rather than to the shared base
	 * key.
	 */
	private static void changeKey(Preference preference){
		
		//setKey
		preference.setKey(preference.getKey() + scale_number);
		
		//setDependency
		String dep = preference.getDependency();
		if(dep != null){
			preference.setDependency(dep + scale_number);
		}
		
		//update
		updatePreference(preference);
	}
	
	/**
	 * commit writes synchronously, so the flag is already stored when this returns.
	 */
	private static void set_isChanged(boolean b){
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sa);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean((String) sa.getResources().getText(R.string.key_is_changed),b);
		editor.commit();
	}

	public static class SettingsFragmentScale extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_scale_);

			//set scale_number
			int scaleNumber = this.getArguments().getInt("scaleNumber"); 
			scale_number = Integer.toString(scaleNumber);
			// sa.new is needed because the command classes are inner classes. Keys are rewritten
			// before the listener is registered, so change callbacks carry suffixed keys.
			applyToPreferenceTree(sa.new KeyChangeCommand(), getPreferenceScreen());
			//add OnSharedPreferenceChangeListener
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			// Returns null for keys that are not on this screen, such as another scale's keys. The
			// flag is still set in that case.
			final Preference preference = findPreference(key);

			if (preference != null) {
				 updatePreference(preference);
			}
			
			//set is_changed to true
			set_isChanged(true);
			
		}
		
	
		@Override
		public void onResume() {
			super.onResume();
			// Re-reads every leaf on resume, so values changed while the page was hidden show
			// correctly.
			applyToPreferenceTree(sa.new UpdateCommand(), getPreferenceScreen());

		}
		
	}


	


		

	public static class SettingsFragmentGeneral extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general_pro);
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);

		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			final Preference preference = findPreference(key);

			updatePreference(preference);
			//set is_changed to true
			set_isChanged(true);
		}

		@Override
		public void onResume() {
			super.onResume();
			applyToPreferenceTree(sa.new UpdateCommand(), getPreferenceScreen());
		}
	}

}
