/*
 * Exercises ModelChangeActivity, the screen MainActivity opens for loading, saving as, renaming
 * and deleting models, by replaying Android's hand-off. open() clicks a menu item on MainActivity,
 * takes the Intent it started, pauses MainActivity and builds the models screen from that Intent;
 * back() checks the screen is finishing and resumes MainActivity. Rows are the adapter items of
 * m_list as strings, and dialogs are answered on the latest AlertDialog. Saved models are checked
 * in preferences files named by model id and in model_list, with ids handed out as model_1,
 * model_2 and so on in save order.
 */
package ch.syririo.sRechner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelChangeActivityTest {
	ActivityController<MainActivity> main;
	ActivityController<ModelChangeActivity> changeController;

	@Before
	public void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The models screen now shown; recreate() replaces the instance. */
	ModelChangeActivity change() {
		return changeController.get();
	}

	/** Opens the models screen from MainActivity's menu item, as Android does. */
	void open(int menuItem) {
		shadowOf(main.get()).clickMenuItem(menuItem);
		// getNextStartedActivity also removes the Intent from the shadow's queue, so each open()
		// takes the one its own click started.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		changeController = Robolectric.buildActivity(ModelChangeActivity.class, intent).setup();
		idle();
	}

	/** Back on MainActivity once the models screen has finished. */
	void back() {
		assertTrue(change().isFinishing());
		main.resume();
		idle();
	}

	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = change().m_list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
		return rows;
	}

	void tap(String row) {
		change().m_list.performItemClick(null, rows().indexOf(row), 0);
		idle();
	}

	void menu(int item) {
		shadowOf(change()).clickMenuItem(item);
		idle();
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static void type(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Save as, with a new name, from the main screen. */
	void saveAs(String name) {
		open(R.id.action_save_model_as);
		tap(change().getString(R.string.new_model));
		type(name);
		back();
	}

	void changeTopAnchor(String value) {
		MainActivity.inputsTop[1].setText(value);
		MainActivity.inputsTop[1].onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	SharedPreferences stored(String id) {
		return change().getSharedPreferences(id, 0);
	}

	@Test
	public void loadPredefinedModel() {
		open(R.id.action_load_predefined_model);
		assertEquals(List.of("Temperature °C / °F", "Percent"), rows());
		tap("Percent");
		menu(R.id.action_load_model);
		back();
		assertEquals("Percent", main.get().getTitle().toString());
		assertEquals("value", MainActivity.inputsTitle[1].getText().toString());
		assertEquals("200.0", MainActivity.inputsTop[1].getText().toString());
		assertFalse(MainActivity.inputsBottom[1].isEnabled());
	}

	@Test
	public void predefinedModelsAreBuiltWithEveryTagAndRebuiltForAnotherVersion() {
		open(R.id.action_load_predefined_model);
		// A Model read straight from pd_model_0 shows the values the predefined list was built
		// with, among them a max resolution of -1 and a bottom boundary of -273.15.
		Model model = new Model(change());
		model.readModel("pd_model_0", change());
		assertTrue(model.is_template());
		assertEquals(20, model.get_center_0(), 1e-9);
		assertEquals(-273.15, model.get_b_value_bottom(0), 1e-9);
		assertTrue(model.is_boundary_bottom(0));
		assertFalse(model.is_boundary_top(0));
		assertFalse(model.is_boundary_bottom(1));
		assertTrue(model.is_max_resolution(0));
		assertEquals(-1, model.get_max_resolution(0), 0);
		assertTrue(model.is_min_resolution(0));
		assertEquals(3, model.get_min_resolution(0), 0);
		assertFalse(model.is_editable_title(0));
		assertEquals(212, model.get_anchor(0, 1), 0);
		assertEquals("°F", model.getScaleName(1));
		model.readModel("pd_model_1", change());
		assertFalse(model.is_template());
		assertTrue(model.is_boundary_top(0));
		assertEquals(100, model.get_b_value_top(0), 0);

		SharedPreferences list = stored("predefined_model_list");
		// Pointing entry 0 of the predefined list at an unknown id shows the row as "noname" on
		// the next open. A different version_code makes the list be built again with the real
		// first model.
		list.edit().putString("0", "gone").commit();
		open(R.id.action_load_predefined_model);
		assertEquals("noname", rows().get(0));
		list.edit().putInt("version_code", 99).commit();
		open(R.id.action_load_predefined_model);
		assertEquals("Temperature °C / °F", rows().get(0));
	}

	@Test
	public void loadModelShowsTheEmptyTextWithoutSavedModels() {
		open(R.id.action_load_model);
		assertEquals(View.GONE, change().m_list.getVisibility());
		assertEquals(View.VISIBLE, change().findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void loadModelAsksFirstWhenTheActiveModelChanged() {
		// A is saved with 30 as model_1 and B with 40 as model_2, then 50 is left unsaved, so B is
		// active and changed.
		changeTopAnchor("30");
		saveAs("A");
		changeTopAnchor("40");
		saveAs("B");
		changeTopAnchor("50");

		open(R.id.action_load_model);
		assertEquals(List.of("B", "A"), rows());
		assertFalse(change().menu.findItem(R.id.action_load_model).isEnabled());
		tap("A");
		assertTrue(change().menu.findItem(R.id.action_delete_model).isEnabled());
		menu(R.id.action_load_model);
		// Negative cancels and keeps the screen open; neutral loads A without saving, so B's file
		// still holds 40.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(change().isFinishing());
		menu(R.id.action_load_model);
		button(AlertDialog.BUTTON_NEUTRAL);
		back();
		assertEquals("A", main.get().getTitle().toString());
		assertEquals("30.0", MainActivity.inputsTop[1].getText().toString());
		assertEquals("40.0", stored("model_2").getString("anchor_top1", null));

		// With A active and changed to 60, the positive button writes 60 into A's file model_1
		// before B is loaded.
		changeTopAnchor("60");
		open(R.id.action_load_model);
		tap("B");
		menu(R.id.action_load_model);
		button(AlertDialog.BUTTON_POSITIVE);
		back();
		assertEquals("B", main.get().getTitle().toString());
		assertEquals("60.0", stored("model_1").getString("anchor_top1", null));
	}

	@Test
	public void saveAsNewOrOverwrite() {
		saveAs("A");
		assertEquals("A", main.get().getTitle().toString());
		assertEquals("model_1", MainActivity.model.get_id());
		assertEquals("model_1", stored("model_list").getString("0", null));
		assertEquals(1, stored("model_list").getInt("number_of_models", 0));

		changeTopAnchor("70");
		// Typing an existing name under the new-model row asks to overwrite and then reuses
		// model_1, so the count stays 1.
		open(R.id.action_save_model_as);
		assertEquals(List.of("+ new model", "A"), rows());
		tap("+ new model");
		type("A");
		assertEquals("A exists already. Overwrite it?", message());
		button(AlertDialog.BUTTON_POSITIVE);
		back();
		assertEquals("70.0", stored("model_1").getString("anchor_top1", null));
		assertEquals(1, stored("model_list").getInt("number_of_models", 0));

		// Choosing the row A directly also overwrites it, and the title, blanked first, reads A
		// again afterwards.
		main.get().setTitle("");
		changeTopAnchor("80");
		open(R.id.action_save_model_as);
		tap("A");
		assertEquals("A will be overwritten.", message());
		button(AlertDialog.BUTTON_POSITIVE);
		back();
		assertEquals("80.0", stored("model_1").getString("anchor_top1", null));
		assertEquals("A", main.get().getTitle().toString());
	}

	@Test
	public void renameASavedModelButNotTheActiveOne() {
		saveAs("A");
		saveAs("B");
		open(R.id.action_load_model);
		tap("B");
		menu(R.id.action_rename_model);
		assertEquals("The active model cannot be renamed.", message());

		tap("A");
		menu(R.id.action_rename_model);
		type("C");
		assertEquals(List.of("B", "C"), rows());
		assertEquals("C", stored("model_1").getString("name", null));
	}

	@Test
	public void deleteRemovesTheModelAndTheActiveOneBecomesTheDefault() {
		saveAs("A");
		saveAs("B");
		saveAs("C");
		open(R.id.action_load_model);
		tap("B");
		// Deleting B, saved second, leaves C as model_3 at index 0 and A as model_1 at index 1, so
		// the list stays newest first with no gap.
		menu(R.id.action_delete_model);
		assertEquals("B will be deleted.", message());
		button(AlertDialog.BUTTON_POSITIVE);
		SharedPreferences list = stored("model_list");
		assertEquals(2, list.getInt("number_of_models", 0));
		assertEquals("model_3", list.getString("0", null));
		assertEquals("model_1", list.getString("1", null));
		assertEquals(List.of("C", "A"), rows());
		// Deleting the active C makes MainActivity show the default "New model" once resumed, and
		// its save then opens save as.
		tap("C");
		menu(R.id.action_delete_model);
		button(AlertDialog.BUTTON_POSITIVE);
		main.resume();
		idle();
		assertEquals("New model", main.get().getTitle().toString());
		shadowOf(main.get()).clickMenuItem(R.id.action_save_model);
		assertTrue(shadowOf(main.get()).getNextStartedActivity().getBooleanExtra("save", false));
	}
}
