/*
 * Drives MainActivity through Robolectric as a user would, with synthetic touches, editor Done
 * actions, menu clicks and dialog buttons. It then checks the model and views that MainActivity
 * keeps in static fields. Every test calls start() first, which sets the activity up, runs pending
 * main-looper work, draws the scale view once and records its centre y and dy in window pixels.
 * The gesture helpers are built on touch(), which moves the main looper's clock on before each
 * event, so the gaps between events decide how a gesture is read.
 */
package ch.syririo.sRechner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * At 360 by 640 dp and xhdpi, two pixels per dp, the screen is 720 by 1280 pixels, so the pixel
 * positions used below stay fixed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
	static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * Kept from the gesture's DOWN because MotionEvent.obtain takes the gesture's start time with
	 * every event.
	 */
	long downTime;
	int y; // the scales' centre in window coordinates
	/**
	 * Copied from the scale view, and gestures move in whole multiples of it. At the default span
	 * one dy shifts the values by 10: a six-dy drag moves the centre from 50 to 110.
	 */
	int dy;

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		draw();
		int[] location = new int[2];
		MainActivity.scales.getLocationInWindow(location);
		// Adding the view-local my to the view's top edge in the window gives y in the coordinates
		// that dispatchTouchEvent on the activity receives.
		y = location[1] + MainActivity.scales.my;
		dy = MainActivity.scales.dy;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void draw() {
		MainActivity.ScaleView s = MainActivity.scales;
		s.draw(new Canvas(Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** One event with a finger at each of ys, after the clock has run on by wait ms. */
	void touch(int action, long wait, int... ys) {
		// The clock moves first, so the event is stamped wait ms after the previous one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
		long now = SystemClock.uptimeMillis();
		if (action == DOWN) downTime = now;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[ys.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ys.length];
		// Ids equal indices, so the index 1 packed into pinch()'s POINTER_DOWN and POINTER_UP is
		// the second finger.
		for (int i = 0; i < ys.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			// 360 pixels is the middle of the 720-pixel-wide screen.
			c[i].x = 360;
			c[i].y = ys[i];
		}
		// The zeros are meta state, button state, device id, edge flags and flags; the ones are
		// the x and y precision.
		activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, ys.length, p, c,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	void drag(int from, int to) {
		// The DOWN comes a second after the last event, far from the 100 ms between taps in the
		// double-tap test. The second MOVE lets the finger rest 500 ms before the quick UP.
		touch(DOWN, 1000, from);
		touch(MOVE, 50, to);
		touch(MOVE, 500, to);
		touch(UP, 50, to);
	}

	/** A vertical pinch from a span of 800 pixels to span, then the fingers lift once the zoom has run. */
	void pinch(int span) throws InterruptedException {
		touch(DOWN, 1000, y - 400);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, y - 400, y + 400);
		touch(MOVE, 10, y - 350, y + 350);
		touch(MOVE, 10, y - span / 2, y + span / 2);
		awaitZoom();
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, y - span / 2, y + span / 2);
		touch(UP, 10, y - span / 2);
	}

	/** A press held still at y, long enough to show the press. */
	void press(int at) throws InterruptedException {
		touch(DOWN, 1000, at);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		awaitZoom();
		touch(UP, 0, at);
	}

	static void awaitZoom() throws InterruptedException {
		// Waits in real time, up to 300 sleeps of 20 ms, for MainActivity's static zoom flag to
		// clear. It fails if the flag has not cleared, then runs what was posted meanwhile.
		for (int i = 0; i < 300 && MainActivity.zoom; i++) Thread.sleep(20);
		assertFalse(MainActivity.zoom);
		idle();
	}

	static void done(EditText input, String text) {
		input.setText(text);
		// Done follows setText as the keyboard's Done key would, and the model is read only after
		// it.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static Model model() {
		return MainActivity.model;
	}

	@Test
	public void startShowsTheDefaultModel() {
		start();
		assertEquals("New model", activity.getTitle().toString());
		assertEquals(2, MainActivity.anchorsTop.getChildCount());
		assertEquals(2, MainActivity.titles.getChildCount());
		assertEquals("100.0", MainActivity.inputsTop[0].getText().toString());
		assertEquals("0.0", MainActivity.inputsBottom[1].getText().toString());
		assertEquals("x", MainActivity.inputsTitle[0].getText().toString());
		// the top and bottom anchor lines are labelled with scale 0's anchors
		assertEquals("100", MainActivity.scales.number[45][0]);
		assertEquals("0", MainActivity.scales.number[55][1]);
		// drawn again after the focus marker, the labels are still filled
		ArrayList<Paint.Style> styles = new ArrayList<Paint.Style>();
		MainActivity.scales.draw(new Canvas(Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				styles.add(paint.getStyle());
			}
		});
		assertFalse(styles.isEmpty());
		assertFalse(styles.contains(Paint.Style.STROKE));
	}

	@Test
	public void dragShiftsTheValuesWidensBoundariesAndStopsAtAVisibleBoundary() {
		start();
		// With scale 0's top boundary on at 80, a three-dy drag leaves the centre at 50. Once the
		// boundary is raised to 100, a six-dy drag moves the centre from 50 to 110 and the
		// boundary from 100 to 110.
		model().set_boundary_top(0, true);
		model().set_b_value_top(0, 80);
		drag(y, y + 3 * dy);
		assertEquals(50, model().get_center_0(), 1e-9);

		model().set_b_value_top(0, 100);
		drag(y - 2 * dy, y + 4 * dy);
		assertEquals(110, model().get_center_0(), 1e-9);
		assertEquals(110, model().get_b_value_top(0), 1e-9);
		assertEquals(0, MainActivity.scales.offsetY);
	}

	@Test
	public void flingRunsOnAndChangesTheValuesWhenItEnds() {
		start();
		// A quick downward flick of two dy per 10 ms starts vScrollAnim on the lift. Ten seconds
		// of looper time let it run out, leaving the centre above where the drag left it.
		touch(DOWN, 0, y - 2 * dy);
		touch(MOVE, 10, y);
		touch(MOVE, 10, y + 2 * dy);
		touch(UP, 10, y + 3 * dy);
		assertTrue(MainActivity.scales.vScrollAnim.isStarted());
		double afterDrag = model().get_center_0();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(MainActivity.scales.vScrollAnim.isStarted());
		assertTrue(model().get_center_0() > afterDrag);
		assertEquals(0, MainActivity.scales.offsetY);
	}

	@Test
	public void pressAndPinchZoomByOneDecade() throws InterruptedException {
		start();
		// This press lifts without awaiting its zoom, so press(y + dy) lands while that zoom runs.
		// Span 0 falls only once, from 2 to 1. The centre becomes 60, one step of 10 above the
		// default 50, from this press one dy above the centre.
		touch(DOWN, 1000, y - dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		touch(UP, 0, y - dy);
		// pressed again while that zoom runs: no second zoom
		press(y + dy);
		assertEquals(1, model().get_span_0());
		assertEquals(60, model().get_center_0(), 1e-9);

		pinch(500);
		assertEquals(2, model().get_span_0());
		pinch(1000);
		assertEquals(1, model().get_span_0());
	}

	@Test
	public void zoomPastAResolutionLimitOnlyBounces() throws InterruptedException {
		start();
		// A max resolution of 2 on scale 1 keeps the press from changing span 0. A min resolution
		// of 2 on scale 0 does the same for the narrowing pinch, leaving span 2 and centre 50.
		model().set_is_max_resolution(1, true);
		model().set_max_resolution(1, 2);
		press(y);
		assertEquals(2, model().get_span_0());

		model().set_is_min_resolution(0, true);
		model().set_min_resolution(0, 2);
		pinch(500);
		assertEquals(2, model().get_span_0());
		assertEquals(50, model().get_center_0(), 1e-9);
	}

	@Test
	public void doubleTapGoesBackToTheGroundPosition() {
		start();
		model().set_span_0(1);
		model().set_center_0(73);
		touch(DOWN, 0, y);
		touch(UP, 50, y);
		touch(DOWN, 100, y);
		touch(UP, 50, y);
		assertEquals(2, model().get_span_0());
		assertEquals(50, model().get_center_0(), 1e-9);
	}

	@Test
	public void anchorInputChangesTheConversionAndRefusesText() {
		start();
		done(MainActivity.inputsTop[1], "212");
		assertEquals(212, model().get_anchor(0, 1), 1e-9);
		draw();
		assertEquals("212", MainActivity.scales.number[45][1]);

		done(MainActivity.inputsBottom[1], "abc");
		assertEquals("0.0", MainActivity.inputsBottom[1].getText().toString());
		assertEquals(0, model().get_anchor(1, 1), 1e-9);
	}

	@Test
	public void titleInputRenamesTheScale() {
		start();
		done(MainActivity.inputsTitle[1], "cm");
		assertEquals("cm", model().getScaleName(1));
		assertTrue(model().is_changed());
	}

	@Test
	public void saveWritesAModelWithAnIdAndOpensSaveAsForTheDefault() {
		start();
		assertFalse(MainActivity.menuitemSaveModel.isEnabled());
		shadowOf(activity).clickMenuItem(R.id.action_save_model);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModelChangeActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("save", false));

		model().set_id("model_7");
		controller.pause().resume();
		assertTrue(MainActivity.menuitemSaveModel.isEnabled());
		shadowOf(activity).clickMenuItem(R.id.action_save_model);
		assertEquals("New model", activity.getSharedPreferences("model_7", 0).getString("name", null));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		model().set_is_template(true);
		controller.pause().resume();
		assertFalse(MainActivity.menuitemSaveModel.isEnabled());
	}

	@Test
	public void newModelAsksFirstWhenChanged() {
		start();
		model().set_id("model_3");
		shadowOf(activity).clickMenuItem(R.id.action_empty_model);
		assertEquals("default_model", model().get_id());

		model().set_id("model_3");
		done(MainActivity.inputsTop[0], "10");
		shadowOf(activity).clickMenuItem(R.id.action_empty_model);
		// Negative keeps the edit, and neutral drops it without writing model_3. Positive writes
		// model_3, with the anchor as the text "10.0", before the default model replaces it.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(10, model().get_anchor(0, 0), 1e-9);
		shadowOf(activity).clickMenuItem(R.id.action_empty_model);
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(100, model().get_anchor(0, 0), 1e-9);
		assertNull(activity.getSharedPreferences("model_3", 0).getString("name", null));

		model().set_id("model_3");
		done(MainActivity.inputsTop[0], "10");
		shadowOf(activity).clickMenuItem(R.id.action_empty_model);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("default_model", model().get_id());
		assertEquals("10.0", activity.getSharedPreferences("model_3", 0).getString("anchor_top0", null));
	}

	@Test
	@Config(qualifiers = "+de-rDE") // a decimal comma
	public void theActiveModelSurvivesLeavingAndStartingAgain() {
		start();
		done(MainActivity.inputsTop[1], "30");
		controller.pause().stop().destroy();
		start();
		assertEquals("30.0", MainActivity.inputsTop[1].getText().toString());
		assertTrue(model().is_changed());
	}
}
