/*
 * Drives SettingsActivity, opened from MainActivity's settings item, by tapping headers and
 * preferences as a user would. It then goes back to MainActivity to check that the edits reached
 * its static model. header() stores the last PreferenceFragment it finds, so preference(), tap()
 * and edit() act on the screen opened by the latest header tap.
 */
package ch.syririo.sRechner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	ActivityController<MainActivity> main;
	ActivityController<SettingsActivity> settings;
	PreferenceFragment fragment;

	@Before
	public void openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a header and finds the preference screen it shows. */
	void header(int position) {
		settings.get().getListView().performItemClick(null, position, 0);
		idle();
		for (Fragment f : settings.get().getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment) fragment = (PreferenceFragment) f;
	}

	Preference preference(String key) {
		return fragment.findPreference(key);
	}

	/** Taps a preference in the shown screen's list. */
	void tap(String key) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == preference(key)) list.performItemClick(null, i, 0);
		idle();
	}

	void edit(String key, String value) {
		tap(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	void backToMain() {
		settings.get().finish();
		settings.pause().stop().destroy();
		main.resume();
		idle();
	}

	boolean changed() {
		return PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("is_changed", false);
	}

	@Test
	public void generalSetsTheNumberOfScales() {
		// There are three headers with two scales and six with five, one general header plus one
		// per scale, and the instruction footer appears once.
		assertEquals(3, settings.get().getListAdapter().getCount());
		ArrayList<View> footer = new ArrayList<View>();
		settings.get().getWindow().getDecorView().findViewsWithText(footer,
				settings.get().getText(R.string.instruction), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, footer.size());
		header(0);
		assertEquals("2", preference("number_of_scales").getTitle());
		tap("number_of_scales");
		// Item 4 is the fifth choice, which makes the title read 5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		idle();
		assertEquals("5", preference("number_of_scales").getTitle());
		assertTrue(changed());

		// The header list shows the new count only after pause and resume. Header 5 is then the
		// fifth scale, whose keys end in 4.
		settings.pause().resume();
		idle();
		assertEquals(6, settings.get().getListAdapter().getCount());
		header(5);
		assertEquals("100.0", preference("anchor_top4").getTitle());
		backToMain();
		assertEquals(5, MainActivity.anchorsTop.getChildCount());
		assertEquals(5, MainActivity.model.get_number_of_scales());
	}

	@Test
	public void aScaleScreenEditsThatScale() {
		header(2);
		assertEquals("100.0", preference("anchor_top1").getTitle());
		// Keys carry the scale index, so the header-2 screen holds anchor_top1 and no bare
		// anchor_top. b_value_top1 stays disabled while its boundary is off.
		assertNull(preference("anchor_top"));
		assertFalse(preference("b_value_top1").isEnabled());
		edit("anchor_top1", "212");
		assertEquals("212", preference("anchor_top1").getTitle());
		assertTrue(changed());

		// the process is killed while the scale screen shows, and Android restores it
		Bundle state = new Bundle();
		// The state is saved into a bundle and the activity destroyed, and clearing the static sa
		// keeps the new instance from reaching the old one. The new instance then starts from the
		// bundle alone, as after the process dies.
		settings.pause().stop().saveInstanceState(state).destroy();
		SettingsActivity.sa = null;
		settings = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup(state);
		header(2);
		assertEquals("212", preference("anchor_top1").getTitle());

		header(1);
		tap("boundary_top0");
		assertTrue(preference("b_value_top0").isEnabled());
		edit("b_value_top0", "90");

		backToMain();
		assertEquals("212.0", MainActivity.inputsTop[1].getText().toString());
		assertEquals(212, MainActivity.model.convert_value(100, 0, 1), 1e-9);
		assertTrue(MainActivity.model.is_boundary_top(0));
		assertEquals(90, MainActivity.model.get_b_value_top(0), 0);
		assertTrue(MainActivity.model.is_changed());
	}
}
