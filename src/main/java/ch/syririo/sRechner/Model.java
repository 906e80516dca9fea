/*
 * Keeps up to five linear scales that all follow a base scale 0. Scale 0 has a visible window
 * centred on center_0 and 10^span_0 wide, and a slider at slide_value_0. Every other scale turns a
 * scale 0 value into its own through convert_value, a straight line fixed by each scale's two
 * anchors, so moving scale 0's window or slider moves all scales together. Per-scale boundary
 * values can be pushed outward by the slider and merged into limits in scale 0 units. readModel
 * and writeModel load and store the whole state in SharedPreferences, keyed by resource strings
 * plus the scale index.
 */
package ch.syririo.sRechner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Model {
	
	/**
	 * Indexes into each scale's two-element anchor array; convert_value maps one scale's top
	 * anchor onto another's top anchor, and likewise for the bottom.
	 */
	final public static int ANCHOR_TOP = 0,
	ANCHOR_BOTTOM = 1;
	
	private String name,
			model_id;
	/**
	 * span_0 is the power of ten of scale 0's window width. For example, span_0 = 2 gives a window
	 * of 100, steps of 10 from inc(0) and rounding to 10 in roundToSpan0.
	 */
	private int span_0,
			number_of_scales;
	private int number_of_visible_scales;
	/**
	 * isChanged is raised by the anchor, editability and scale-name setters and by boundary moves,
	 * but not by the boundary, resolution, layout or name setters.
	 */
	private boolean is_template,
			isChanged;
	/**
	 * Always five slots, built in the constructor. Boundary and limit loops stop at
	 * number_of_scales, while readModel and writeModel cover all five.
	 */
	private Scale[] scales = new Scale[5];
	/**
	 * Slider position in scale 0 units; other scales get their slider by conversion, not by
	 * storage.
	 */
	private double slide_value_0;
	/**
	 * Middle of scale 0's window; value_top_0 and value_bottom_0 lie half of diff_0 on either side
	 * of it.
	 */
	private double center_0;
	
	/**
	 * Besides its anchors and boundaries, a scale holds no values of its own: its slider and
	 * window are scale 0's state mapped through convert_value, with number as the target.
	 */
	private class Scale {
		
		/**
		 * width, position and orientation are held in memory only; writeModel and readModel
		 * neither store nor restore them.
		 */
		int width;
		int position;
		String scale_name;
		Paint.Align orientation;
		boolean min_resolution;
		boolean max_resolution;
		int min_resolution_value;
		int max_resolution_value;
		/**
		 * When a boundary flag is set, b_value_top or b_value_bottom acts as a limit in this
		 * scale's own units, and moveBoundaries may push it outward.
		 */
		boolean editable_top,
				editable_bottom,
				boundary_top,
				boundary_bottom,
				editable_title;
		double b_value_top,
				b_value_bottom;
		int number;
		/**
		 * Two values of this scale that correspond to the same two anchor positions on every other
		 * scale.
		 */
		double[] anchor;
		
		protected Scale(int n) {
			number = n;
			anchor = new double[2];
		}
		
		protected double slide_value() {
			return convert_value(slide_value_0, 0, number);
		}
		
		protected double value_top() {
			return convert_value(value_top_0(), 0, number);
		}
		
		protected double value_bottom() {
			return convert_value(value_bottom_0(), 0, number);
		}
		
		/**
		 * One signed tenth of this scale's window. Example: a scale 0 window of 0..100 with slope
		 * 1.8 and offset 32 becomes 32..212, giving inc 18. A negative slope turns the sign.
		 */
		protected double inc() {
			return (value_top() - value_bottom()) / 10;
		}
		
		/**
		 * "Outside" means beyond the boundary in the direction the top anchor lies from the bottom
		 * anchor. Example: anchors top 100 and bottom 0, b_value_top 80. A slider at 90 gives
		 * signum 10 = signum 100, so it is outside; at 80, signum 0 differs, so it is inside.
		 */
		protected boolean slider_outside_top_b() {
			return Math.signum(slide_value() - b_value_top) == Math.signum(anchor[ANCHOR_TOP] - anchor[ANCHOR_BOTTOM]);
		}
		
		protected boolean slider_outside_bottom_b() {
			return Math.signum(slide_value() - b_value_bottom) == Math.signum(anchor[ANCHOR_BOTTOM] - anchor[ANCHOR_TOP]);
		}
		
		protected boolean outside_top_b(double val) {
			return Math.signum(val - b_value_top) == Math.signum(anchor[ANCHOR_TOP] - anchor[ANCHOR_BOTTOM]);
		}
		
		protected boolean outside_bottom_b(double val) {
			return Math.signum(val - b_value_bottom) == Math.signum(anchor[ANCHOR_BOTTOM] - anchor[ANCHOR_TOP]);
		}
		
		/**
		 * Same test as outside_top_b, except that a value exactly equal to the boundary also
		 * counts.
		 */
		protected boolean on_or_outside_top_b(double val) {
			return val == b_value_top || Math.signum(val - b_value_top) == Math.signum(anchor[ANCHOR_TOP] - anchor[ANCHOR_BOTTOM]);
		}
		
		protected boolean on_or_outside_bottom_b(double val) {
			return val == b_value_bottom || Math.signum(val - b_value_bottom) == Math.signum(anchor[ANCHOR_BOTTOM] - anchor[ANCHOR_TOP]);
		}
		
		/**
		 * Only enabled boundaries move, and only outward to val, so this never pulls a boundary
		 * back toward the slider. The change flag is set only when one actually moves.
		 */
		protected void moveBoundaries(double val) {
			if(boundary_top && outside_top_b(val)) {
				b_value_top = val;
				isChanged = true;
			}
			if(boundary_bottom && outside_bottom_b(val)) {
				b_value_bottom = val;
				isChanged = true;
			}
		}
		
		/**
		 * Other scales take the power of ten of their window width, rounded down: width 180 gives
		 * log10 2.26, so 2.
		 */
		protected int span() {
			return number == 0 ? span_0 : (int) Math.floor(Math.log10(Math.abs(value_top() - value_bottom())));
		}
		
	}
	
	/**
	 * readModel wipes the preference file of the default id before reading, so a new Model starts
	 * from resource defaults with isChanged false.
	 */
	protected Model(Activity act) {
		for(int i = 0; i < 5; i++) {
			scales[i] = new Scale(i);
		}
		model_id = (String) act.getResources().getText(R.string.default_model_id);
		isChanged = false;
		readModel(model_id, act);
	}
	
	/**
	 * Maps x along the line through both anchor pairs. Example: scale 0 anchors top 100 and bottom
	 * 0, scale B anchors top 212 and bottom 32. Then b = 180/100 = 1.8 and a = 212 - 100*1.8 = 32,
	 * so 50 maps to 32 + 90 = 122.
	 */
	protected double convert_value(double x, 
							int scaleA,
							int scaleB) {
		//Scale A -> Scale B
		double y;
		if(scaleA != scaleB) {
			double b = slope(scaleA, scaleB);
			double a = scales[scaleB].anchor[ANCHOR_TOP] - scales[scaleA].anchor[ANCHOR_TOP] * b;
			y = a + b * x;
		}
		else {
			y = x;
		}
		return y;
	}
	
	/**
	 * Ratio of B's anchor distance to A's. It is negative when the two scales run their anchors in
	 * opposite directions.
	 */
	protected double slope(int scaleA,
							int scaleB) {
		double slope;
		if(scaleA == scaleB) {
			slope = 1;
		}
		else {
			slope = (scales[scaleB].anchor[ANCHOR_TOP] - scales[scaleB].anchor[ANCHOR_BOTTOM]) / 
							(scales[scaleA].anchor[ANCHOR_TOP] - scales[scaleA].anchor[ANCHOR_BOTTOM]);
		}
		return slope;
	}
	
	/**
	 * Shifts the window by inc in scale 0 units, rounds the new centre to 10^(span_0-1), then
	 * re-centres the slider on it.
	 */
	protected void change_values(double inc) {
		center_0 = roundToSpan0(center_0 + inc);
		slide_value_0 = center_0;
	}
	
	/**
	 * Boundaries are stored in each scale's own units, so the one slider value is converted into
	 * each used scale before the test.
	 */
	protected void moveBoundaries() {
		for(int i = 0; i < get_number_of_scales(); i++) {
			double val = convert_value(get_slideValue_0(), 0, i);
			scales[i].moveBoundaries(val);
		}
	}
	
	/**
	 * Fits the window to scale 0's anchors. With top 100 and bottom 0: diff = -100, span_0 =
	 * ceil(2) = 2, centre = 0 + 50 = 50, so the window is exactly 0..100. For an anchor distance
	 * that is not a power of ten, the window grows to the next power and is wider than the
	 * anchors.
	 */
	protected void change_to_ground_position() {
		double diff = scales[0].anchor[ANCHOR_BOTTOM] - scales[0].anchor[ANCHOR_TOP];
		span_0 = (int) Math.ceil(Math.log10(Math.abs(diff)));
		double bot = scales[0].anchor[ANCHOR_BOTTOM];
		center_0 = roundToSpan0(bot - diff / 2);
		slide_value_0 = center_0;
	}
	
	protected double slide_value(int scale) {
		return scale == 0 ? slide_value_0 : scales[scale].slide_value();
	}
	
	/**
	 * For scale 0 the step is 10^(span_0-1); a negative span_0 moves the point left, so span_0 = 0
	 * gives 0.1. The sign follows scale 0's anchors, so adding inc moves toward the top anchor.
	 */
	protected double inc(int scale) {
		double d;
		if(scale == 0) {
			d = BigDecimal.ONE.movePointRight(span_0 - 1).doubleValue() * Math.signum(scales[0].anchor[ANCHOR_TOP] - scales[0].anchor[ANCHOR_BOTTOM]);
		} else {
			d = scales[scale].inc();
		}
		return d;
	}
	
	protected boolean outside_top_b(int scale, double val) {
		return scales[scale].outside_top_b(val);
	}
	
	protected boolean outside_bottom_b(int scale, double val) {
		return scales[scale].outside_bottom_b(val);
	}
	
	/**
	 * Only enabled boundaries are checked, and a value exactly on a boundary counts as inside.
	 */
	protected boolean insideScaleBoundaries(int scale, double val) {
		return !((is_boundary_top(scale) && outside_top_b(scale, val)) ||
				(is_boundary_bottom(scale) && outside_bottom_b(scale, val)));
	}
	
	protected int span(int scale) {
		return scales[scale].span();
	}
	
	protected double value_top(int sn) {
		return scales[sn].value_top();
	}
	
	protected double value_bottom(int sn) {
		return scales[sn].value_bottom();
	}
	
	/**
	 * Changing an anchor rescales every conversion to or from this scale, but the window and
	 * slider of scale 0 stay as they are.
	 */
	protected void set_anchor(int t_b, int sn, double val) {
		scales[sn].anchor[t_b] = val;
		isChanged = true;
	}
	
	protected double get_anchor(int t_b, int sn) {
		return scales[sn].anchor[t_b];
	}
	
	/**
	 * With span_0 = 2 the resolution is 10, so 47 becomes 50. ceilToSpan0 gives 50 and
	 * floorToSpan0 gives 40. Math.round takes halves upward: 45 becomes 50, -45 becomes -40.
	 */
	protected double roundToSpan0(double val) {
		double resolution = Math.pow(10, span_0 - 1);
		return Math.round(val / resolution) * resolution;
	}
	
	protected double ceilToSpan0(double val) {
		double resolution = Math.pow(10, span_0 - 1);
		return Math.ceil(val / resolution) * resolution;
	}
	
	protected double floorToSpan0(double val) {
		double resolution = Math.pow(10, span_0 - 1);
		return Math.floor(val / resolution) * resolution;
	}
	
	protected boolean is_editable_top(int sn) {
		return scales[sn].editable_top;
	}
	
	protected boolean is_editable_bottom(int sn) {
		return scales[sn].editable_bottom;
	}
	
	protected boolean is_editable_title(int sn) {
		return scales[sn].editable_title;
	}
	
	protected void set_editable_top(int sn, boolean ed) {
		isChanged = true;
		scales[sn].editable_top = ed;
	}
	
	protected void set_editable_bottom(int sn, boolean ed) {
		scales[sn].editable_bottom = ed;
		isChanged = true;
	}
	
	protected void set_editable_title(int sn, boolean ed) {
		scales[sn].editable_title = ed;
		isChanged = true;
	}
	
	/**
	 * The resolution flags and values are only stored and persisted; no calculation in this class
	 * reads them.
	 */
	protected void set_is_max_resolution(int sn, boolean flag) {
		scales[sn].max_resolution = flag;
	}
	
	protected void set_is_min_resolution(int sn, boolean flag) {
		scales[sn].min_resolution = flag;
	}
	
	protected void set_max_resolution(int sn, int val) {
		scales[sn].max_resolution_value = val;
	}
	
	protected void set_min_resolution(int sn, int val) {
		scales[sn].min_resolution_value = val;
	}
	
	protected boolean is_max_resolution(int sn) {
		return scales[sn].max_resolution;
	}
	
	protected boolean is_min_resolution(int sn) {
		return scales[sn].min_resolution;
	}
	
	protected double get_max_resolution(int sn) {
		return scales[sn].max_resolution_value;
	}
	
	protected double get_min_resolution(int sn) {
		return scales[sn].min_resolution_value;
	}
	
	protected boolean is_boundary_top(int sn) {
		return scales[sn].boundary_top;
	}
	
	protected boolean is_boundary_bottom(int sn) {
		return scales[sn].boundary_bottom;
	}
	
	protected void set_boundary_top(int sn, boolean flag) {
		scales[sn].boundary_top = flag;
	}
	
	protected void set_boundary_bottom(int sn, boolean flag) {
		scales[sn].boundary_bottom = flag;
	}
	
	/**
	 * Only the first number_of_scales scales are checked.
	 */
	protected boolean is_boundary_top() {
		for(int i = 0; i < number_of_scales; i++) {
			if(scales[i].boundary_top) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean is_boundary_bottom() {
		for(int i = 0; i < number_of_scales; i++) {
			if(scales[i].boundary_bottom) {
				return true;
			}
		}
		return false;
	}
	
	protected double get_b_value_top(int sn) {
		return scales[sn].b_value_top;
	}
	
	protected double get_b_value_bottom(int sn) {
		return scales[sn].b_value_bottom;
	}
	
	protected void set_b_value_top(int sn, double val) {
		scales[sn].b_value_top = val;
	}
	
	protected void set_b_value_bottom(int sn, double val) {
		scales[sn].b_value_bottom = val;
	}
	
	/**
	 * Starts at the slider. For each used scale with a top boundary, it converts that boundary
	 * into scale 0 units and keeps it if it lies further in the direction of that scale's inc.
	 * Example with positive inc: slider 50 and converted boundaries 80 and 120 give 120; with both
	 * below 50 the slider value 50 is returned.
	 */
	protected double get_b_value_top() {
		double top_value = get_slideValue_0();
		for(int i = 0; i < number_of_scales; i++) {
			if(scales[i].boundary_top) {
				double inc = scales[i].inc();
				double value = convert_value(get_b_value_top(i),
						i, 0);
				if((inc > 0 && value > top_value) ||
						(inc < 0 && value < top_value)) {
					top_value = value;
				}
			}
		}
		return top_value;
	}
	
	/**
	 * Mirror of get_b_value_top: a converted bottom boundary replaces the running value when it
	 * lies further against the scale's inc direction.
	 */
	protected double get_b_value_bottom() {
		double bot_value = get_slideValue_0();
		for(int i = 0; i < number_of_scales; i++) {
			if(scales[i].boundary_bottom) {
				double inc = scales[i].inc();
				double value = convert_value(get_b_value_bottom(i),
						i, 0);
				if((inc > 0 && value < bot_value) ||
						(inc < 0 && value > bot_value)) {
					bot_value = value;
				}
			}
		}
		return bot_value;
	}
	
	protected void setOrientation(int sn, Paint.Align orientation) {
		scales[sn].orientation = orientation;
	}
	
	protected Paint.Align getOrientation(int sn) {
		return scales[sn].orientation;
	}
	
	protected void setScaleName(int sn, String tex) {
		scales[sn].scale_name = tex;
		isChanged = true;
	}
	
	protected String getScaleName(int sn) {
		return scales[sn].scale_name;
	}
	
	protected void setPosition(int sn, int po) {
		scales[sn].position = po;
	}
	
	protected int getPosition(int sn) {
		return scales[sn].position;
	}
	
	protected void setWidth(int sn, int wi) {
		scales[sn].width = wi;
	}
	
	protected int getWidth(int sn) {
		return scales[sn].width;
	}
	
	protected boolean is_template() {
		return is_template;
	}
	
	protected void set_is_template(boolean flag) {
		is_template = flag;
	}
	
	protected boolean is_changed() {
		return isChanged;
	}
	
	protected void set_isChanged(boolean flag) {
		isChanged = flag;
	}
	
	protected String get_id() {
		return model_id;
	}
	
	protected void set_id(String id) {
		model_id = id;
	}
	
	protected String getName() {
		return name;
	}
	
	protected void setName(String n) {
		name = n;
	}
	
	protected int get_span_0() {
		return span_0;
	}
	
	protected void set_span_0(int sp) {
		this.span_0 = sp;
	}
	
	protected double get_center_0() {
		return center_0;
	}
	
	/**
	 * Snaps to a whole multiple of inc(0). With inc 10, 47 becomes 50; a negative inc yields the
	 * same multiples.
	 */
	protected void set_center_0(double c) {
		double inc = inc(0);
		center_0 = inc * Math.round(c / inc);
	}
	
	//round slideValue_0 to a tenth of the current increment
	protected void adapt_slideValue_0() {
		// With span_0 = 2, incTenth is 1, so 47.3 becomes 47.
		double incTenth = inc(0) / 10;
		slide_value_0 = Math.round(slide_value_0 / incTenth) * incTenth;
	}
	
	//calculate a zoomed out version of slideValue_0
	protected double zoom_out_slideValue_0() {
		// Rounds to the full window width: 137 with span_0 = 2 becomes round(1.37) * 100 = 100.
		double inc = diff_0();
		return Math.round(slide_value_0 / inc) * inc;
	}
	
	/**
	 * An exact power of ten, signed like scale 0's top anchor minus its bottom anchor, so
	 * value_top_0 lies on the top anchor's side of the centre.
	 */
	protected double diff_0() {
		return BigDecimal.ONE.movePointRight(span_0).doubleValue() * 
				Math.signum(scales[0].anchor[ANCHOR_TOP] - scales[0].anchor[ANCHOR_BOTTOM]);
	}
	
	protected double value_top_0() {
		return center_0 + diff_0() / 2;
	}
	
	protected double value_bottom_0() {
		return center_0 - diff_0() / 2;
	}
	
	/**
	 * Same rounding as roundToSpan0; set_slideValue_0_no_round stores the value unchanged.
	 */
	protected void set_slideValue_0(double sv) {
		double resolution = Math.pow(10, span_0 - 1);
		slide_value_0 = Math.round(sv / resolution) * resolution;
	}
	
	protected void set_slideValue_0_no_round(double sv) {
		slide_value_0 = sv;
	}
	
	protected double get_slideValue_0() {
		return slide_value_0;
	}
	
	protected int get_number_of_scales() {
		return number_of_scales;
	}
	
	/**
	 * Caps the loops in the boundary and limit methods; it is not checked against the five slots.
	 */
	protected void set_number_of_scales(int n) {
		number_of_scales = n;
	}
	
	protected int get_number_of_visible_scales() {
		return number_of_visible_scales;
	}
	
	protected void set_number_of_visible_scales(int n) {
		number_of_visible_scales = n;
	}
	
	protected void writeModel(String pref_id, Activity activity) {
		SharedPreferences settings;
		// The backup model lives in the default preferences. Every other model has its own private
		// file named by its id.
		if(pref_id.equals(
				activity.getResources().getText(R.string.backup_model_id))) {
			settings = PreferenceManager.getDefaultSharedPreferences(activity);
		} else {
			settings = activity.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = settings.edit();
		// Cleared first, then all five scales are stored, as readModel reads them.
		editor.clear();
		editor.putString((String) activity.getResources().getText(R.string.key_id),
				model_id);
		editor.putString((String) activity.getResources().getText(R.string.key_name),
				name);
		// The backup keeps the real change flag, so a restore still reports unsaved edits. Any
		// other id is stored as saved and unchanged.
		if(pref_id.equals(activity.getResources().getText(R.string.backup_model_id))) {
			editor.putBoolean((String) activity.getResources().getText(R.string.key_is_changed),
					 isChanged);
		} else {
			editor.putBoolean((String) activity.getResources().getText(R.string.key_is_saved),
					 true);
			editor.putBoolean((String) activity.getResources().getText(R.string.key_is_changed),
					 false);
		}		editor.putBoolean((String) activity.getResources().getText(R.string.key_is_template),
				is_template);
		editor.putString((String) 
				activity.getResources().getText(R.string.key_number_of_scales),
				Integer.toString(number_of_scales));
		editor.putString((String) 
				activity.getResources().getText(R.string.key_number_of_visible_scales),
				Integer.toString(number_of_visible_scales));
		
		// All five slots are written regardless of number_of_scales, so unused scales keep their
		// settings through a save and reload.
		for(int i = 0; i < 5; i++) {
			String sn = String.valueOf(i);
			editor.putString(activity.getResources().getText(R.string.key_anchor_top) + sn,
					doubleToString(scales[i].anchor[ANCHOR_TOP]));
			editor.putString(activity.getResources().getText(R.string.key_anchor_bottom) + sn,
					doubleToString(scales[i].anchor[ANCHOR_BOTTOM]));
			editor.putBoolean(activity.getResources().getText(R.string.key_editable_top) + sn,
					scales[i].editable_top);
			editor.putBoolean(activity.getResources().getText(R.string.key_editable_bottom) + sn,
					scales[i].editable_bottom);
			editor.putBoolean(activity.getResources().getText(R.string.key_editable_title) + sn,
					scales[i].editable_title);
			editor.putBoolean(activity.getResources().getText(R.string.key_boundary_top) + sn,
					scales[i].boundary_top);
			editor.putBoolean(activity.getResources().getText(R.string.key_boundary_bottom) + sn,
					scales[i].boundary_bottom);
			editor.putString(activity.getResources().getText(R.string.key_b_value_top) + sn,
					doubleToString(scales[i].b_value_top));
			editor.putString(activity.getResources().getText(R.string.key_b_value_bottom) + sn,
					doubleToString(scales[i].b_value_bottom));
			editor.putBoolean(activity.getResources().getText(R.string.key_max_resolution) + sn,
					scales[i].max_resolution);
			editor.putBoolean(activity.getResources().getText(R.string.key_min_resolution) + sn,
					scales[i].min_resolution);
			editor.putString(activity.getResources().getText(R.string.key_max_resolution_value) + sn,
					Integer.toString(scales[i].max_resolution_value));
			editor.putString(activity.getResources().getText(R.string.key_min_resolution_value) + sn,
					Integer.toString(scales[i].min_resolution_value));
			editor.putString(activity.getResources().getText(R.string.key_scale_name) + sn,
					scales[i].scale_name);
		}
		editor.putString((String) activity.getResources().getText(R.string.key_span_0),
				Integer.toString(span_0));
		editor.putString((String) activity.getResources().getText(R.string.key_slide_value_0),
				doubleToString(slide_value_0));
		editor.putString((String) activity.getResources().getText(R.string.key_center_0),
				doubleToString(center_0));
		// commit writes the values before it returns.
		editor.commit();
	}
	
	protected String doubleToString(double n) {
		// At least one fraction digit and at most 16. Longer fractions are rounded, by
		// DecimalFormat's default HALF_EVEN mode. The point is kept in every locale, as
		// readModel's Double.valueOf reads it.
		String pattern = "0.0###############";
		// 3 is written as "3.0" and 0.25 as "0.25".
		DecimalFormat myFormatter = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		return myFormatter.format(n);
	}
	
	/**
	 * Stores under the model's own id, so the backup-only handling in writeModel applies only when
	 * model_id equals the backup id.
	 */
	protected void saveModel(Activity activity) {
		writeModel(model_id, activity);
	}
	
	/*
	 * If preference with pref_id exists -> read this model
	 * Else: read default model and return false   
	 */
	protected boolean readModel(String pref_id, Activity activity) {
		// Turns false only through the null branch below.
		boolean found = true;
		SharedPreferences settings;
		if(pref_id.equals(
					activity.getResources().getText(R.string.backup_model_id))) {
			settings = PreferenceManager.getDefaultSharedPreferences(activity);
		} else {
			settings = activity.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
		}
		if(settings == null) {
			pref_id = (String) activity.getResources().getText(R.string.default_model_id);
			settings = activity.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
			found = false;
		}
		// For the default id the file is cleared first, so every read below falls back to its
		// resource default.
		if(pref_id.equals(activity.getResources().getText(R.string.default_model_id))) {
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
		}
		// model_id is replaced by the stored id, or by the default id when the file has none.
		model_id = settings.getString((String) activity.getResources().getText(R.string.key_id),
				(String) activity.getResources().getText(R.string.default_model_id));
		name = settings.getString((String) activity.getResources().getText(R.string.key_name),
				(String) activity.getResources().getText(R.string.default_model_name));
		if(pref_id.equals(activity.getResources().getText(R.string.backup_model_id))) {
			isChanged = settings.getBoolean((String) activity.getResources().getText(R.string.key_is_changed),
					false);
		} else {
			isChanged = false;
		}
		is_template = settings.getBoolean((String) activity.getResources().getText(R.string.key_is_template),
					Boolean.valueOf((String) activity.getResources().getText(R.string.default_is_template)));
		// Numbers are stored as strings and parsed here. A stored or default string that is not a
		// number throws NumberFormatException.
		number_of_scales = Integer.valueOf(settings.getString((String) 
					activity.getResources().getText(R.string.key_number_of_scales),
					(String) activity.getResources().getText(R.string.default_number_of_scales)));
		number_of_visible_scales = Integer.valueOf(settings.getString((String) 
				activity.getResources().getText(R.string.key_number_of_visible_scales),
				(String) activity.getResources().getText(R.string.default_number_of_visbile_scales)));
		
		for(int i = 0; i < 5; i++) {
			String sn = String.valueOf(i);
			// Scale 0's top anchor is skipped here; it is read after the loop with its own key and
			// default.
			if(i != 0) {
				scales[i].anchor[ANCHOR_TOP] = 
						Double.valueOf(settings.getString(activity.getResources().getText(R.string.key_anchor_top) + sn,
								(String) activity.getResources().getText(R.string.default_anchor_top)));
			}
			scales[i].anchor[ANCHOR_BOTTOM] = 
					Double.valueOf(settings.getString(activity.getResources().getText(R.string.key_anchor_bottom) + sn,
							(String) activity.getResources().getText(R.string.default_anchor_bottom)));
			scales[i].editable_top = 
					settings.getBoolean(activity.getResources().getText(R.string.key_editable_top) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_editable)));
			scales[i].editable_bottom = 
					settings.getBoolean(activity.getResources().getText(R.string.key_editable_bottom) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_editable)));
			scales[i].editable_title = 
					settings.getBoolean(activity.getResources().getText(R.string.key_editable_title) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_editable_title)));
			scales[i].boundary_top = 
					settings.getBoolean(activity.getResources().getText(R.string.key_boundary_top) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_boundary)));
			scales[i].boundary_bottom = 
					settings.getBoolean(activity.getResources().getText(R.string.key_boundary_bottom) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_boundary)));
			scales[i].b_value_top =
					Double.valueOf(settings.getString(activity.getResources().getText(R.string.key_b_value_top) + sn,
							(String) activity.getResources().getText(R.string.default_b_value)));
			scales[i].b_value_bottom =
					Double.valueOf(settings.getString(activity.getResources().getText(R.string.key_b_value_bottom) + sn,
							(String) activity.getResources().getText(R.string.default_b_value)));
			scales[i].max_resolution = 
					settings.getBoolean(activity.getResources().getText(R.string.key_max_resolution) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_resolution)));
			scales[i].min_resolution = 
					settings.getBoolean(activity.getResources().getText(R.string.key_min_resolution) + sn,
							Boolean.valueOf((String) activity.getResources().getText(R.string.default_resolution)));
			scales[i].max_resolution_value =
					Integer.valueOf(settings.getString(activity.getResources().getText(R.string.key_max_resolution_value) + sn,
							(String) activity.getResources().getText(R.string.default_resolution_value)));
			scales[i].min_resolution_value =
					Integer.valueOf(settings.getString(activity.getResources().getText(R.string.key_min_resolution_value) + sn,
							(String) activity.getResources().getText(R.string.default_resolution_value)));
			scales[i].scale_name =
					settings.getString(activity.getResources().getText(R.string.key_scale_name) + sn,
							(String) activity.getResources().getText(R.string.default_scale_name));
		}
		scales[0].anchor[ANCHOR_TOP] = 
				Double.valueOf(settings.getString((String) activity.getResources().getText(R.string.key_anchor_top_0),
					(String) activity.getResources().getText(R.string.default_anchor_top_0)));
		// Re-reads scale 0's name with the same key as the loop, but with a default of its own for
		// scale 0.
		scales[0].scale_name =
				settings.getString(activity.getResources().getText(R.string.key_scale_name) + "0",
						(String) activity.getResources().getText(R.string.default_scale_name_0)); 
		span_0 = Integer.valueOf(settings.getString((String) activity.getResources().getText(R.string.key_span_0),
					(String) activity.getResources().getText(R.string.default_span_0)));
		slide_value_0 = Double.valueOf(settings.getString((String) activity.getResources().getText(R.string.key_slide_value_0),
					(String) activity.getResources().getText(R.string.default_slide_value_0)));
		center_0 = Double.valueOf(settings.getString((String) activity.getResources().getText(R.string.key_center_0),
					(String) activity.getResources().getText(R.string.default_center_0)));
		return found;
	}
	
	/**
	 * The name, then the top anchors of scales 0 and 1, then their bottom anchors.
	 */
	public String toString() {
		return name + " (" + scales[0].anchor[ANCHOR_TOP] + ", " + scales[1].anchor[ANCHOR_TOP] + ", "
			+ scales[0].anchor[ANCHOR_BOTTOM] + ", " + scales[1].anchor[ANCHOR_BOTTOM] + ")";
	}
	
}
