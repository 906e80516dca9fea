/*
 * Checks Model's arithmetic and persistence on a Model built for an activity that is created but
 * never set up. Before each test scale 1 is reanchored to 212 at the top and 32 at the bottom;
 * against scale 0's default 100 and 0, the two scales then convert like °C and °F. Conversions,
 * steps, rounding to span 0, boundaries and a full write and read are checked against worked
 * numbers.
 */
package ch.syririo.sRechner;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	MainActivity activity;
	Model model;

	@Before
	public void defaultModel() {
		activity = Robolectric.buildActivity(MainActivity.class).get();
		model = new Model(activity);
		// scale 0 in °C, scale 1 in °F
		model.set_anchor(Model.ANCHOR_TOP, 1, 212);
		model.set_anchor(Model.ANCHOR_BOTTOM, 1, 32);
	}

	@Test
	public void convertsLinearlyThroughBothAnchorPairs() {
		// slope(0, 1) is (212 - 32) / (100 - 0) = 1.8, and a scale against itself gives 1.
		assertEquals(1.8, model.slope(0, 1), 1e-12);
		assertEquals(1, model.slope(1, 1), 1e-12);
		// 50 °C times 1.8 plus 32 is 122 °F, and -40 is the same on both scales.
		assertEquals(122, model.convert_value(50, 0, 1), 1e-9);
		assertEquals(100, model.convert_value(212, 1, 0), 1e-9);
		assertEquals(-40, model.convert_value(-40, 1, 0), 1e-9);
		// the shown range 0..100 °C is 32..212 °F, a tenth of it a step
		assertEquals(212, model.value_top(1), 1e-9);
		assertEquals(32, model.value_bottom(1), 1e-9);
		// A step of 10 on scale 0 is 10 × 1.8 = 18 on scale 1.
		assertEquals(18, model.inc(1), 1e-9);
	}

	@Test
	public void roundsToTheResolutionOfSpan0() {
		assertEquals(10, model.inc(0), 1e-12);
		// At span 2 values snap to multiples of 10: 47 rounds to 50, 41 ceils to 50, 49 floors to
		// 40.
		assertEquals(50, model.roundToSpan0(47), 1e-9);
		assertEquals(50, model.ceilToSpan0(41), 1e-9);
		assertEquals(40, model.floorToSpan0(49), 1e-9);
		// The centre 50 moved by 23 gives 73, rounded to 70 for both the centre and the slide
		// value.
		model.change_values(23);
		assertEquals(70, model.get_center_0(), 1e-9);
		assertEquals(70, model.get_slideValue_0(), 1e-9);
		model.set_span_0(0);
		assertEquals(0.1, model.inc(0), 1e-12);
		// reversed anchors count down
		model.set_anchor(Model.ANCHOR_TOP, 0, 0);
		model.set_anchor(Model.ANCHOR_BOTTOM, 0, 100);
		// After the ground position the step is -10, because the top anchor 0 lies below the
		// bottom anchor 100; the top of the shown range is 0.
		model.change_to_ground_position();
		assertEquals(2, model.get_span_0());
		assertEquals(-10, model.inc(0), 1e-12);
		assertEquals(0, model.value_top(0), 1e-9);
	}

	@Test
	public void boundariesRestrictOnlyWhenOnAndOnlyWiden() {
		assertTrue(model.insideScaleBoundaries(1, 1000));
		model.set_boundary_top(1, true);
		model.set_b_value_top(1, 212);
		model.set_boundary_bottom(0, true);
		model.set_b_value_bottom(0, -10);
		assertTrue(model.insideScaleBoundaries(1, 212));
		assertFalse(model.insideScaleBoundaries(1, 213));
		assertFalse(model.insideScaleBoundaries(0, -11));
		assertTrue(model.insideScaleBoundaries(0, 1000));
		// the boundaries in scale 0's values, the slide value where none is on
		assertEquals(100, model.get_b_value_top(), 1e-9);
		assertEquals(-10, model.get_b_value_bottom(), 1e-9);
		model.set_boundary_bottom(0, false);
		assertEquals(50, model.get_b_value_bottom(), 1e-9);

		model.set_isChanged(false);
		// The slide value 50 + 70 = 120 °C is 248 °F, so the top boundary at 212 is pushed out to
		// 248 and the model is marked changed. Moving back to 20 °C pulls no boundary in.
		model.change_values(70);
		model.moveBoundaries();
		assertEquals(248, model.get_b_value_top(1), 1e-9);
		assertTrue(model.is_changed());
		model.change_values(-100);
		model.moveBoundaries();
		assertEquals(248, model.get_b_value_top(1), 1e-9);
		assertEquals(-10, model.get_b_value_bottom(0), 1e-9);
	}

	@Test
	public void aWrittenModelReadsBackWithEveryField() {
		model.setName("Temperatures");
		model.set_id("model_4");
		model.set_is_template(true);
		model.set_number_of_scales(3);
		model.set_number_of_visible_scales(3);
		// Most fields get values that differ between scales, so a field written to or read from
		// the wrong index would fail.
		for (int i = 0; i < 3; i++) {
			model.set_anchor(Model.ANCHOR_TOP, i, 7 + i);
			model.set_anchor(Model.ANCHOR_BOTTOM, i, -3.5 - i);
			model.set_editable_top(i, i == 1);
			model.set_editable_bottom(i, i == 2);
			model.set_editable_title(i, i == 0);
			model.set_boundary_top(i, true);
			model.set_boundary_bottom(i, i != 1);
			model.set_b_value_top(i, 6.25 + i);
			model.set_b_value_bottom(i, -2.5 - i);
			model.set_is_max_resolution(i, true);
			model.set_is_min_resolution(i, i == 1);
			model.set_max_resolution(i, -2 - i);
			model.set_min_resolution(i, 3 + i);
			model.setScaleName(i, "s" + i);
		}
		model.set_span_0(1);
		model.set_center_0(4);
		// The unrounded slide value 4.3 is kept apart from the centre 4 and must come back
		// unchanged.
		model.set_slideValue_0_no_round(4.3);
		model.writeModel("model_4", activity);

		Model read = new Model(activity);
		assertTrue(read.readModel("model_4", activity));
		assertEquals("Temperatures", read.getName());
		assertEquals("model_4", read.get_id());
		assertTrue(read.is_template());
		assertFalse(read.is_changed());
		assertEquals(3, read.get_number_of_scales());
		assertEquals(3, read.get_number_of_visible_scales());
		for (int i = 0; i < 3; i++) {
			assertEquals(7 + i, read.get_anchor(Model.ANCHOR_TOP, i), 0);
			assertEquals(-3.5 - i, read.get_anchor(Model.ANCHOR_BOTTOM, i), 0);
			assertEquals(i == 1, read.is_editable_top(i));
			assertEquals(i == 2, read.is_editable_bottom(i));
			assertEquals(i == 0, read.is_editable_title(i));
			assertTrue(read.is_boundary_top(i));
			assertEquals(i != 1, read.is_boundary_bottom(i));
			assertEquals(6.25 + i, read.get_b_value_top(i), 0);
			assertEquals(-2.5 - i, read.get_b_value_bottom(i), 0);
			assertTrue(read.is_max_resolution(i));
			assertEquals(i == 1, read.is_min_resolution(i));
			assertEquals(-2 - i, read.get_max_resolution(i), 0);
			assertEquals(3 + i, read.get_min_resolution(i), 0);
			assertEquals("s" + i, read.getScaleName(i));
		}
		assertEquals(1, read.get_span_0());
		assertEquals(4, read.get_center_0(), 1e-9);
		assertEquals(4.3, read.get_slideValue_0(), 1e-9);
	}
}
