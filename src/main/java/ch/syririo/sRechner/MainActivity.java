/*
 * Shows up to five vertical number scales side by side that the user drags, flings and zooms, and
 * keeps their values in a shared Model. Touches go through a GestureDetectorCompat and a
 * ScaleGestureDetector into a pixel offset or a stretch factor on ScaleView. endScroll or the
 * ZoomThread then moves the model's values and clears the cached labels, so the next onDraw
 * formats them again. AnchorInput and ScaleTitle write edited end values and names back to the
 * model, and Focus paints the marker at the pivot row. The pieces reach each other through static
 * fields that onCreate fills, and the model is written under a backup id in onPause and read back
 * in onResume.
 */
package ch.syririo.sRechner;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.DecimalFormat;

/**
 * The activity is its own gesture and double-tap listener, so the callbacks below get the events
 * that onTouchEvent feeds to mDetector.
 */
public class MainActivity extends ActionBarActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    protected final static boolean PRO = true;

    static ViewGroup anchorsTop;
    static ViewGroup anchorsBottom;
    static ViewGroup titles;
    /**
     * Index i in each of these arrays is scale i of the model; they keep the views after they are
     * removed from their groups, so adaptToNumberOfVisibleScales can add them again.
     */
    static AnchorInput inputsTop[];
    static AnchorInput inputsBottom[];
    static ScaleTitle inputsTitle[];
    /**
     * Set when a mostly vertical pinch begins and cleared on ACTION_UP; while set, onTouchEvent
     * stops feeding the gesture detector, so a pinch does not also scroll.
     */
    static boolean start_zoom;
    /**
     * True from startZoom until the ZoomThread finishes; while true, pinches are not passed on and
     * onShowPress returns early, so only one zoom animation runs at a time.
     */
    static boolean zoom;
    static ScaleView scales;
    static Focus focus;
    static Model model;

    static MenuItem menuitemSaveModel;
    /**
     * Text size in pixels shared by the scale labels, the input fields and the Focus marker; it is
     * 30 only until the first ScaleView.onDraw measures a better size.
     */
    static int textHeight;

    private static final int ACTIVITY_SAVE_LOAD = 0;
    private static final int ACTIVITY_SETTINGS = 1;

    private GoogleApiClient client;

    ActionBarActivity act;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        act = this;

        setContentView(R.layout.activity_main);

        // The activity passes every touch to these detectors from onTouchEvent; neither is
        // attached to a view.
        mDetector = new GestureDetectorCompat(this, this);
        sDetector = new ScaleGestureDetector(this, new ScaleListener());

        anchorsTop= (ViewGroup) findViewById(R.id.anchorsTop);
        anchorsBottom= (ViewGroup) findViewById(R.id.anchorsBottom);
        titles = (ViewGroup) findViewById(R.id.titles);

        inputsTop = new AnchorInput[5];
        inputsBottom = new AnchorInput[5];
        inputsTitle = new ScaleTitle[5];

        // The casts need the i-th child of each layout group to be an AnchorInput or ScaleTitle,
        // and that child is bound to scale i.
        for (int i = 0; i < 5; i++) {
            inputsTop[i] = (AnchorInput) anchorsTop.getChildAt(i);
            inputsTop[i].connect_to_model(Model.ANCHOR_TOP, i);

            inputsBottom[i] = (AnchorInput) anchorsBottom.getChildAt(i);
            inputsBottom[i].connect_to_model(Model.ANCHOR_BOTTOM, i);

            inputsTitle[i] = (ScaleTitle) titles.getChildAt(i);
            inputsTitle[i].connect_to_model(i);
        }

        scales = (ScaleView) findViewById(R.id.scales);

        focus = new Focus(200);

        // Created after the inputs are bound because fillAnchorInputs reads from it; onResume
        // later replaces it with the backup copy when that can be read.
        model = new Model(this);

        fillAnchorInputs();

        //zurücksetzen
        zoom = false;
        start_zoom = false;

        textHeight=30;

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }



    static int scrollWait = 20;
    static int scrollWaitRatio=2;

    /**
     * Draws 101 tick rows per scale, dy pixels apart, around the middle of the view; offsetY and
     * strechY move and stretch those rows while a drag, fling or zoom is in progress, and the
     * model is changed only when the movement is committed.
     */
    public static class ScaleView extends View {
        Scroller vScroll;
        ValueAnimator vScrollAnim;

        int scrollMode;
        int scrollDirection;
        /**
         * Pixel shift of all rows from their rest position; during a drag it holds the total
         * finger movement since onDown, and endScroll turns it into a value change.
         */
        int offsetY;
        /**
         * Vertical stretch around pivotY: 1 at rest, and between about 0.1 and 1 during a zoom
         * animation.
         */
        double strechY;
        int pivotY;
        /**
         * Set by onScroll once a drag passes the dy threshold; ACTION_UP uses it to decide whether
         * to commit.
         */
        boolean scroll;
        /**
         * Zoom direction read by ZoomThread: true zooms out, false zooms in.
         */
        boolean out;
        boolean change;

        int minY; //y-Pixel der obersten Ankerlinie
        int maxY; //y-Pixel der untersten Ankerlinie
        /**
         * Width, tick spacing and half height in pixels, worked out again on each onDraw and read
         * by the gesture code.
         */
        int wx, dy, my;

        /**
         * number caches the formatted label of row i+50 for each scale and pattern holds each
         * scale's DecimalFormat pattern; both are rebuilt lazily after clear_stored_numbers.
         */
        String number [][];
        String pattern [];
        /**
         * Alpha divisor per cached row: 1 for values inside the scale boundaries and 4 for values
         * outside, which dims them to a quarter.
         */
        int[][] alpha_red;

        Rect r=new Rect();

        Paint paint = new Paint();


        public ScaleView(Context context, AttributeSet attrs) {
            super(context, attrs);

            vScroll = new Scroller(context, null, true);
            // Animator that drives the fling: on each frame it copies the Scroller's current y
            // into offsetY.
            vScrollAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
            vScrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!vScroll.isFinished()) {
                        vScroll.computeScrollOffset();
                        offsetY = vScroll.getCurrY();
                    }
                    // The check after computeScrollOffset lets the last position reach offsetY
                    // before endScroll commits it to the model.
                    if (vScroll.isFinished()) {vScrollAnim.cancel();
                        endScroll();
                    }
                    scales.invalidate();
                }
            });

            offsetY = 0;
            strechY = 1.0;
            scroll = false;
            change = false;
            alpha_red=new int[101][5];
            clear_stored_numbers();
        }

        private void setOffsetY(int off){
            offsetY=off;
            invalidate();
        }

        private int getOffsetY() {
            return offsetY;
        }

        /**
         * Recenters scale 0 on the current slide value before adapt_slideValue_0 may change it;
         * the cleared label cache makes the next draw show the new values.
         */
        private void adaptScales(){
            model.set_center_0(model.get_slideValue_0());
            model.adapt_slideValue_0();
            clear_stored_numbers();
        }

        private void clear_stored_numbers(){
            number = new String[101][5];
            pattern = new String[5];
        }

        /**
         * Rebuilds the three layout groups for n scales and sets each scale's position and width
         * in percent of the view width, along with its text alignment. Example with n = 2: scale 0
         * sits at 40 % and scale 1 at 60 %, each 12 % wide. Any n outside 1..5 only removes the
         * views and clears the cache.
         */
        private void adaptToNumberOfVisibleScales(int n){
            //delete all scales
            anchorsTop.removeAllViews();
            anchorsBottom.removeAllViews();
            titles.removeAllViews();
            //add n scales
            //yes there is a one at n > 1
            if (n>1) for (int i = 0; i < n; i++){
                anchorsTop.addView(inputsTop[i]);
                anchorsBottom.addView(inputsBottom[i]);
                titles.addView(inputsTitle[i]);
            }
            switch (n){
                case 1:
                    model.setOrientation(0,Paint.Align.CENTER);
                    model.setWidth(0, 20);
                    model.setPosition(0,50);
                    inputsTop[0].setGravity(Gravity.RIGHT);
                    inputsBottom[0].setGravity(Gravity.RIGHT);
                    inputsTitle[0].setGravity(Gravity.RIGHT);
                    break;
                case 2:
                    model.setOrientation(0,Paint.Align.RIGHT);
                    model.setOrientation(1,Paint.Align.LEFT);
                    model.setWidth(0, 12);
                    model.setWidth(1, 12);
                    model.setPosition(0, 40);
                    model.setPosition(1, 60);
                    inputsTop[0].setGravity(Gravity.LEFT);
                    inputsBottom[0].setGravity(Gravity.LEFT);
                    inputsTitle[0].setGravity(Gravity.LEFT);
                    inputsTop[1].setGravity(Gravity.RIGHT);
                    inputsBottom[1].setGravity(Gravity.RIGHT);
                    inputsTitle[1].setGravity(Gravity.RIGHT);
                    break;
                case 3:
                    model.setOrientation(0,Paint.Align.RIGHT);
                    model.setOrientation(1,Paint.Align.CENTER);
                    model.setOrientation(2,Paint.Align.LEFT);
                    model.setWidth(0, 12);
                    model.setWidth(1, 12);
                    model.setWidth(2, 12);
                    model.setPosition(0, 30);
                    model.setPosition(1, 50);
                    model.setPosition(2, 70);
                    inputsTop[0].setGravity(Gravity.LEFT);
                    inputsBottom[0].setGravity(Gravity.LEFT);
                    inputsTitle[0].setGravity(Gravity.LEFT);
                    inputsTop[1].setGravity(Gravity.CENTER);
                    inputsBottom[1].setGravity(Gravity.CENTER);
                    inputsTitle[1].setGravity(Gravity.CENTER);
                    inputsTop[2].setGravity(Gravity.RIGHT);
                    inputsBottom[2].setGravity(Gravity.RIGHT);
                    inputsTitle[2].setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    model.setOrientation(0,Paint.Align.RIGHT);
                    model.setOrientation(1,Paint.Align.CENTER);
                    model.setOrientation(2,Paint.Align.CENTER);
                    model.setOrientation(3,Paint.Align.LEFT);
                    model.setWidth(0, 12);
                    model.setWidth(1, 12);
                    model.setWidth(2, 12);
                    model.setWidth(3, 12);
                    model.setPosition(0, 20);
                    model.setPosition(1, 40);
                    model.setPosition(2, 60);
                    model.setPosition(3, 80);
                    inputsTop[0].setGravity(Gravity.LEFT);
                    inputsBottom[0].setGravity(Gravity.LEFT);
                    inputsTitle[0].setGravity(Gravity.LEFT);
                    inputsTop[1].setGravity(Gravity.CENTER);
                    inputsBottom[1].setGravity(Gravity.CENTER);
                    inputsTitle[1].setGravity(Gravity.CENTER);
                    inputsTop[2].setGravity(Gravity.CENTER);
                    inputsBottom[2].setGravity(Gravity.CENTER);
                    inputsTitle[2].setGravity(Gravity.CENTER);
                    inputsTop[3].setGravity(Gravity.RIGHT);
                    inputsBottom[3].setGravity(Gravity.RIGHT);
                    inputsTitle[3].setGravity(Gravity.RIGHT);
                    break;
                case 5:
                    model.setOrientation(0,Paint.Align.CENTER);
                    model.setOrientation(1,Paint.Align.CENTER);
                    model.setOrientation(2,Paint.Align.CENTER);
                    model.setOrientation(3,Paint.Align.CENTER);
                    model.setOrientation(4,Paint.Align.CENTER);
                    model.setWidth(0, 12);
                    model.setWidth(1, 12);
                    model.setWidth(2, 12);
                    model.setWidth(3, 12);
                    model.setWidth(4, 12);
                    model.setPosition(0, 10);
                    model.setPosition(1, 30);
                    model.setPosition(2, 50);
                    model.setPosition(3, 70);
                    model.setPosition(4, 90);
                    inputsTop[0].setGravity(Gravity.CENTER);
                    inputsBottom[0].setGravity(Gravity.CENTER);
                    inputsTitle[0].setGravity(Gravity.CENTER);
                    inputsTop[1].setGravity(Gravity.CENTER);
                    inputsBottom[1].setGravity(Gravity.CENTER);
                    inputsTitle[1].setGravity(Gravity.CENTER);
                    inputsTop[2].setGravity(Gravity.CENTER);
                    inputsBottom[2].setGravity(Gravity.CENTER);
                    inputsTitle[2].setGravity(Gravity.CENTER);
                    inputsTop[3].setGravity(Gravity.CENTER);
                    inputsBottom[3].setGravity(Gravity.CENTER);
                    inputsTitle[3].setGravity(Gravity.CENTER);
                    inputsTop[4].setGravity(Gravity.CENTER);
                    inputsBottom[4].setGravity(Gravity.CENTER);
                    inputsTitle[4].setGravity(Gravity.CENTER);
                    break;
            }
            //zurücksetzen
            clear_stored_numbers();
        }

        //wandelt einen Wert der ersten Skala in eine y-Pixelposition um
        private int pixY (double value){
            // Value_bottom(0) maps to maxY, and every diff_0 of value difference moves the pixel
            // by the ten tick spacings between minY and maxY, because minY - maxY equals -10*dy.
            return (int) (maxY - (minY - maxY) / model.diff_0() * (model.value_bottom(0) - value));
        }

        /**
         * Inverse step of pixY for distances: with dy = 50 the anchor lines are 500 px apart, so
         * for diff_0 = 10 a shift of 100 px gives 10*100/500 = 2.
         */
        private double valY (int dPix) {
            return model.diff_0() * ((double) dPix / (maxY - minY));
        }

        /**
         * Scales the distance from pivotY by strechY and then adds offsetY; at rest (stretch 1,
         * offset 0) y is unchanged.
         */
        private int transformY(int y){
            return offsetY + (int) ((y - pivotY) * strechY) + pivotY;
        }

        public void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        }

        /**
         * Largest fling offset that still keeps the top boundary at or below the row four spacings
         * above the middle; with no top boundary the large constant lets the dy*30 limit in
         * onFling decide.
         */
        private int pixToTopBoundary(){
            if (model.is_boundary_top()) return my - dy * 4 - pixY(model.get_b_value_top());
            else return 1000000;
        }

        /**
         * Mirror of pixToTopBoundary for the bottom boundary and the row four spacings below the
         * middle, used as the lower fling limit.
         */
        private int pixToBottomBoundary(){
            if (model.is_boundary_bottom()) return my + dy * 4 - pixY(model.get_b_value_bottom());
            else return -1000000;
        }

        /**
         * For up = true, reports whether the top boundary, moved by the current offset, already
         * lies below the row four spacings above the middle; onScroll then refuses to drag further
         * in that direction.
         */
        private boolean isVisibleBoundary(boolean up){
            boolean result = false;
            if (up){
                if (model.is_boundary_top())
                    if (pixY(model.get_b_value_top()) + offsetY > my - dy*4)
                        result = true;
            }
            else{
                if (model.is_boundary_bottom())
                    if (pixY(model.get_b_value_bottom()) + offsetY < my + dy*4)
                        result = true;
            }
            return result;
        }

        @Override
        public void onDraw(Canvas canvas) {
            int mx[] = new int[5];
            int dx[] = new int[5];
            int tx[] = new int[5];

            // The tick spacing is a sixth of the half height, so rows -5 and 5 (minY and maxY) sit
            // at one sixth and five sixths of the height.
            my = this.getHeight()/2;
            pivotY = my;
            wx = this.getWidth();
            dy = my / 6;

            paint.setColor(Color.BLACK);
            // The focus marker leaves the shared paint in STROKE style; labels are drawn filled.
            paint.setStyle(Paint.Style.FILL);

            //bestimme beste Schriftgröße
            paint.setTextSize(100.0F);
            // Measures the glyph height at size 100, so the size set below makes the glyphs about
            // mult percent of dy tall.
            paint.getTextBounds("100000",0,4,r);
            textHeight=r.height();
            // Tight spacing gets relatively larger text: dy = 40 gives 100 - 35 = 65, and dy = 100
            // gives 13, raised to the minimum of 30, so glyphs are about 30 px.
            int mult = 100-(int)(dy*0.875);
            if (mult > 65) mult = 65;
            if (mult < 30) mult = 30;
            textHeight= mult*dy/textHeight;
            paint.setTextSize(textHeight);

            //berechene die Position für die Skalen
            int k;
            // Converts the model's percent values to pixels; with wx = 1000, position 40 and width
            // 12 the line runs from 340 to 460.
            for (k = 0; k < model.get_number_of_visible_scales(); k++){
                mx[k] = wx*model.getPosition(k)/100;
                dx[k] = wx*model.getWidth(k)/100;
                Paint.Align align = model.getOrientation(k);
                // The label anchor goes to the tick end that matches the text alignment, so
                // right-aligned text ends at the right end of the tick and left-aligned text
                // starts at the left end.
                switch (align){
                    case RIGHT:
                        tx[k] = mx[k] + dx[k]/2;
                        break;
                    case LEFT:
                        tx[k] = mx[k] - dx[k]/2;
                        break;
                    case CENTER:
                        tx[k] = mx[k];
                        break;
                    default: tx[k] = mx[k];
                        break;

                }
            }

            // Rows beyond the ten visible intervals exist so that content is there to show during
            // a drag or a zoom-out; the range check below skips rows off screen.
            for (int i = -50; i < 51; i++) {
                int y = my + dy * i;
                if (i == -5) minY = y;
                if (i == 5) maxY = y;
                y = transformY(y);

                // Keeps only rows at least half a spacing away from the top and bottom edges.
                if (y >= dy/2 & y <= 2*my -dy/2) {

                    int alpha = 255;
                    // During a zoom every tenth row stays opaque and the others fade with the
                    // stretch, from 0 at strechY 0.1 to about 230 at strechY 1.
                    if (zoom) {
                        if (i % 10 == 0) alpha = 255;
                        else alpha = (int) Math.round(255.0 * (strechY - 0.1));
                    }

                    for (k = 0; k < model.get_number_of_visible_scales(); k++){
                        // The label of row i is value_top minus (i+5) increments, so row -5 shows
                        // value_top and row 5 shows ten increments further.
                        if (number[i+50][k]==null) {
                            //teste, ob zwischen den Grenzen ist
                            double num = model.value_top(k) - (i + 5) * model.inc(k);
                            if (pattern[k]==null) pattern[k]=pattern_for_scale(k,0);
                            number[i + 50][k] = formatNumber(num,pattern[k]);
                            if (!model.insideScaleBoundaries(k,num)) alpha_red[i+50][k]=4;
                            else alpha_red[i+50][k]=1;
                        }
                    }
                    for (k = 0; k < model.get_number_of_visible_scales(); k++){
                        // A row outside the boundaries is drawn with a quarter of the alpha, e.g.
                        // 255/4 = 63.
                        paint.setAlpha(alpha/alpha_red[i+50][k]);
                        canvas.drawLine(mx[k] - dx[k] / 2, y, mx[k] + dx[k] / 2, y, paint);

                        Paint.Align align = model.getOrientation(k);
                        paint.setTextAlign(align);

                        if (number[i+50][k]!=null) {
                            // The baseline sits 10 px above the tick, so the label stands on its
                            // line.
                            canvas.drawText(number[i+50][k], tx[k], y - 10, paint);
                        }else Log.d("trotzdem nul!!","i+50="+(i+50)+", k="+k);
                    }
                }
            }

            // Drawn after the rows so the marker covers them.
            focus.draw(canvas, paint, pivotY, mx, dx, model.get_number_of_visible_scales());
        }

        /**
         * A new formatter is built for each label, but only on a cache miss.
         */
        private String formatNumber(double n, String pattern){
            DecimalFormat myFormatter = new DecimalFormat(pattern);
            return myFormatter.format(n);
        }

        /**
         * Builds a grouped pattern with as many decimal zeros as the scale's step needs;
         * morePlaces adds extra places on top.
         */
        private String pattern_for_scale(int scale, int morePlaces){
            String places = "0000000000000000000000000000000000000000000";
            int decimalPlaces;

            if (scale == 0) {
                // Scale 0 takes its places from span_0: span_0 = -2 gives 3 places, "###,###.000".
                decimalPlaces = Math.max(0,model.get_span_0() * -1 + 1 + morePlaces);
            }
            else{
                double inc = Math.abs(model.inc(scale));
                if (inc == 0) decimalPlaces = 3;
                else decimalPlaces = (int) Math.max(0, -1*Math.floor(Math.log10(inc))+1+ morePlaces);
            }

            String pattern;
            if (decimalPlaces == 0) pattern = "###,###";
            else pattern = "###,###." + places.substring(0,decimalPlaces);
            return pattern;
        }

        /**
         * The zoom runs on its own thread, which sleeps between frames and leaves redrawing to
         * postInvalidate.
         */
        private void startZoom(){
            zoom=true;
            ZoomThread thread = new ZoomThread();
            thread.start();
        }

        /**
         * Commits a drag or fling: the pixel offset becomes a value shift in the model, and the
         * offset and label cache are reset so the next draw shows the moved values at rest
         * position.
         */
        @SuppressLint("ClickableViewAccessibility")
        public void endScroll() {
            scroll = false;
            model.change_values(valY(offsetY));

            clear_stored_numbers();
            offsetY = 0;

            model.moveBoundaries();

            invalidate();
        }

        /**
         * Returns false when any scale has already reached its limit in the requested direction:
         * min_resolution when zooming out, max_resolution when zooming in. All scales are checked,
         * not just the visible ones.
         */
        private boolean zoomOkay(boolean out){
            boolean result = false;
            if (out){
                for (int i = 0; i<model.get_number_of_scales(); i++){
                    if (model.is_min_resolution(i)){
                        if (model.span(i) >= model.get_min_resolution(i)) return result;
                    }
                }
            }
            else {
                for (int i = 0; i < model.get_number_of_scales(); i++) {
                    if (model.is_max_resolution(i)) {
                        if (model.span(i) <= model.get_max_resolution(i)) return result;
                    }
                }
            }
            return true;
        }

        /**
         * Animates a zoom over n_steps frames wait ms apart; the model changes first, and offset
         * and stretch then ease the picture from the old look to the new one.
         */
        private class ZoomThread extends Thread {
            int n_steps = 20;
            int wait = 50;
            /**
             * Field initializer, so the middle row is taken when startZoom creates the thread.
             */
            int yEnd = ScaleView.this.getHeight()/2;
            int yStart;
            int offset_start;
            double slider_value_start;
            double slider_value_end;

            public void run() {
                //verhindert einen zu grossen Zoom
                if (zoomOkay(out)) {
                    slider_value_start = model.get_center_0();
                    // Zooming out starts at the pixel where the new center value lies in the old
                    // layout, and the center moves there before the animation.
                    if (out) {
                        slider_value_end = model.zoom_out_slideValue_0();
                        yStart = ScaleView.this.pixY(slider_value_end);
                        offset_start = yStart - yEnd;
                        //Verschieben, damit die Grenzen ausgerichtet werden können
                        model.set_center_0(slider_value_end);
                        clear_stored_numbers();
                    } else {
                        // Zooming in starts at the pressed value's pixel; span_0 shrinks by one
                        // right away and the scales are recentered on that value.
                        yStart = ScaleView.this.pixY(model.get_slideValue_0());
                        model.set_span_0(model.get_span_0() - 1);
                        adaptScales();
                        offset_start = yStart - yEnd;
                        slider_value_end = model.get_slideValue_0();
                    }
                    // Per-frame steps that bring the offset from yStart - yEnd toward 0 and the
                    // slide value from its start toward its end.
                    double step_o = (yEnd - yStart) / (double) n_steps;
                    double step_sv = (slider_value_end - slider_value_start) / n_steps;
                    // Each step multiplies the stretch by the 20th root of ten, so over the
                    // animation the stretch changes by a total factor of ten.
                    double base = Math.pow(10, (1.0 / n_steps));
                    for (int i = 0; i < n_steps; i++) {
                        try {
                            sleep(wait);
                            // Zoom-out shrinks the stretch from 1 (i = 0) toward about 0.11;
                            // zoom-in grows it from 0.1 toward about 0.89.
                            if (out) strechY = 0.1 * Math.pow(base, n_steps - i);
                            else strechY = 0.1 * Math.pow(base, i);
                            offsetY = offset_start + (int) Math.round(i * step_o);
                            model.set_slideValue_0_no_round(slider_value_start + i * step_sv);
                            pivotY = yEnd;
                            postInvalidate();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The rest state is restored and the model is recentered on its center value,
                    // so the last frame hands over to a normal draw.
                    strechY = 1;
                    offsetY = 0;
                    if (out) model.set_span_0(model.get_span_0() + 1);
                    model.set_slideValue_0(model.get_center_0());
                    adaptScales();
                    postInvalidate();
                } else {
                    // When the limit is reached, a short bounce about the slide value's row shows
                    // that no further zoom is possible.
                    pivotY = ScaleView.this.pixY(model.get_slideValue_0());
                    // Over five frames the stretch rises to base^2 = 1.1^0.8, about 1.08, and
                    // falls back; zooming out uses the inverse, so the rows shrink instead.
                    double base = Math.pow(1.1, 8.0 / n_steps);
                    for (int i = 0; i < n_steps / 4; i++) {
                        try {
                            sleep(wait);
                            if (i <= n_steps / 8) strechY = Math.pow(base, i);
                            else strechY = Math.pow(base, n_steps / 4 - i);
                            if (out) strechY = 1.0 / strechY;
                            postInvalidate();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    strechY = 1;
                    postInvalidate();
                }
                // Cleared only here, at the end of either branch, so a new zoom can start after
                // the thread ends.
                zoom = false;
            }
        }

    }

    /**
     * Neither detector gets the event while the other one's gesture is running; ACTION_UP commits
     * any drag and gives the input fields back.
     */
    @Override public boolean onTouchEvent(MotionEvent event){
        if (!zoom) sDetector.onTouchEvent(event);
        if (!start_zoom) mDetector.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (scales.scroll) {
                scales.endScroll();
            }
            start_zoom = false;
            enableAnchorInputs(true);
        }
        return super.onTouchEvent(event);
    }

    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector sDetector;

    static float fPointY;

    @Override
    public boolean onDown(MotionEvent event) {
        enableAnchorInputs(false);

        fPointY = event.getY();
        if (!scales.vScroll.isFinished())
        {scales.vScroll.abortAnimation();
            scales.vScrollAnim.cancel();
            scales.endScroll();
        }
        return true;
    }

    /**
     * A press held still zooms in around the pressed value: the touch height is converted to a
     * value relative to the middle row.
     */
    @Override
    public void onShowPress(MotionEvent event) {
        // A press during a running zoom starts no second one.
        if (zoom) return;
        scales.out = false;
        int abHeight = 0;
        if (getSupportActionBar() != null) abHeight = getSupportActionBar().getHeight();
        // Converts the screen y to the ScaleView's own y by taking off the action bar height and
        // the view's top.
        int eY = (int) event.getRawY() - abHeight - scales.getTop();
        // With my = 300, a touch at 200, dy = 50 and diff_0 = 10, valY(100) = 2, so the slide
        // value becomes center + 2.
        double diffValY = scales.valY(scales.my - eY);
        model.set_slideValue_0(model.get_center_0() + diffValY);
        scales.startZoom();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) { return false; }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //einen gewissen Minimalwert wird festgelegt, bis zu dem ein Scrolling möglich ist.

        boolean result = false;

        // A drag only starts after the finger has moved more than one tick spacing from the down
        // point.
        if (Math.abs(Math.round(e2.getY() - fPointY)) > scales.dy) {
            boolean down = e2.getY() > fPointY;
            // Dragging down tests the top boundary and dragging up tests the bottom one, so a
            // visible boundary stops the drag toward it.
            boolean isVisibleBoundary = scales.isVisibleBoundary(down);
            if (!isVisibleBoundary) {
                scales.scroll = true;
                // The offset is the total movement from onDown, not the per-event distanceY.
                scales.offsetY = Math.round(e2.getY() - fPointY);
                scales.invalidate();
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        //einen gewissen Minimalwert wird festgelegt, bis zu dem ein Scrolling möglich ist.
        if (scales.scroll && Math.abs(velocityY) < 200)
        {
            // A slow fling after a drag is ignored here, and ACTION_UP commits the drag instead.
            return false;
        }

        // Commits any drag first, so the fling starts from offset 0 on the new values.
        scales.endScroll();

        //Fling
        int startX = 0;
        int startY = 0;
        int minX = 0;
        // The fling is limited to 30 tick spacings each way and further by the boundary limits.
        int minY = Math.max(scales.dy*-30,scales.pixToBottomBoundary());
        int maxX = 0;
        int maxY = Math.min(scales.dy*30,scales.pixToTopBoundary());

        scales.vScroll.fling(startX, startY, 0, (int) velocityY, minX, maxX, minY, maxY);
        // The animator lasts as long as the Scroller's fling; when the fling ends, its update
        // listener calls endScroll.
        scales.vScrollAnim.setDuration(scales.vScroll.getDuration());
        scales.vScrollAnim.start();

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        model.change_to_ground_position();
        displayModel();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    //AnchorInput
    public static class AnchorInput extends EditText {
        /**
         * Last value taken from the field; top_or_bottom and scale_number pick the model anchor it
         * stands for.
         */
        double value;
        int top_or_bottom;
        int scale_number;

        //Anbindung an Model
        private void connect_to_model (int t_b, int n){
            top_or_bottom = t_b;
            scale_number = n;
        }

        /**
         * Double.toString shows whole numbers as "12.0" and values from 10^7 up in exponent form,
         * which Double.parseDouble reads back.
         */
        private void setValue(double val){
            value = val;
            this.setText(Double.toString(val));
        }

        public AnchorInput(Context context, AttributeSet attrs) {
            super(context, attrs);
            // On Done the text is parsed and written to the model only if it differs from the
            // stored anchor; the scales then rebuild their labels.
            this.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        //übernimm den Wert
                        try {
                            // Text that does not parse brings back the model's value and keeps the
                            // model as it was.
                            value = Double.parseDouble(v.getText().toString());
                        } catch (NumberFormatException e) {
                            //ungültige Eingabe: alten Wert wieder anzeigen
                            setValue(model.get_anchor(top_or_bottom, scale_number));
                            scales.requestFocus();
                            return result;
                        }
                        if (value != model.get_anchor(top_or_bottom, scale_number)){
                            model.set_anchor(top_or_bottom, scale_number, value);
                            scales.adaptScales();
                            scales.invalidate();
                        }
                        // Moving focus to the scales takes it away from the field once editing is
                        // done.
                        scales.requestFocus();
                    }
                    // Returning false leaves the action unconsumed, so its default handling still
                    // runs.
                    return result;
                }
            });
        }

        @Override
        public void onDraw (Canvas canvas) {
            // The size follows ScaleView's measured textHeight on every draw.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
            super.onDraw(canvas);
        }
    }

    //ScaleTitle
    public static class ScaleTitle extends EditText {
        /**
         * Scale name as last taken from the field; it is written to the model on Done only when it
         * differs from the stored name.
         */
        String title;
        int scale_number;

        //Anbindung an Model
        private void connect_to_model (int n){
            scale_number = n;
        }

        private void setTitle(String tex){
            title = tex;
            this.setText(tex);
        }

        public ScaleTitle(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        title = v.getText().toString();
                        if (!title.equals(model.getScaleName(scale_number)))
                            model.setScaleName(scale_number,title);
                        scales.requestFocus();
                    }
                    return result;
                }
            });
        }

        @Override
        public void onDraw (Canvas canvas) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
            super.onDraw(canvas);
        }
    }

    /**
     * Draws the green square marker with a grey shadow on the pivot row.
     */
    private class Focus{
        Canvas canvas;
        Paint paint;
        int cSlider = Color.GREEN;
        int cShade = Color.argb(120, 160, 160, 160);
        int width = 100;
        int height = 100;
        int shadow = 20;
        int x,y;

        private Focus(int y){
            this.y = y;
        }

        //horizontal (Trenner) - vertikal (Slider)
        public void draw (Canvas ca, Paint pa, int y, int mx[], int widths[], int ns) {
            // y is the pivot row passed in, not the field set in the constructor.
            this.canvas=ca;
            this.paint = pa;

            // Shadow offset and square size both follow textHeight, so the marker scales with the
            // labels.
            shadow = textHeight/4;

            Paint.FontMetrics fm = new Paint.FontMetrics();
            paint.getFontMetrics(fm);

            height = textHeight + (int) fm.descent;
            width = height;
            int top = y - height/2;

            if (ns > 1) {
                for (int gap = 0; gap < ns - 1; gap++) {
                    // dx is half the gap between the right end of scale gap and the left end of
                    // the next, so the square is centered in that gap.
                    int dx = (mx[gap + 1] - widths[gap + 1] / 2 - (mx[gap] + widths[gap] / 2)) / 2;
                    x = mx[gap] + widths[gap] / 2 + dx;
                    x -= width / 2;

                    drawRectWithShadow(x, top, width, height, cSlider, cSlider);
                }
            } else {
                // With one scale the square sits one full tick width left of the scale's middle.
                x = mx[0] - widths[0];
                drawRectWithShadow(x, top, width, height, cSlider, cSlider);
            }
        }

        /**
         * The shadow is drawn first so the fill covers the overlap. Afterwards the shared paint is
         * in STROKE style; onDraw resets its colour and style.
         */
        private void drawRectWithShadow(int x, int y, int w, int h, int fill, int stroke) {
            //----- schatten
            paint.setStyle(Paint.Style.FILL);
            // The shadow is shifted right and down by shadow pixels.
            paint.setColor(cShade);
            canvas.drawRect(x + shadow, y + shadow, (x + w) + shadow, (y + h) + shadow, paint);

            //---- fuellung
            paint.setColor(fill);
            canvas.drawRect(x, y, x + w, y + h, paint);

            //---- rahmen
            paint.setColor(stroke);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
    }


    /**
     * Treats a pinch as a zoom request only when it is clearly vertical and no drag is running.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector){
            boolean result = false;
            // Vertical span must exceed 1.5 times the horizontal span; for example 300 px tall and
            // 150 px wide passes.
            if ((!scales.scroll)&((1.5*detector.getCurrentSpanX())<(detector.getCurrentSpanY()))) {
                start_zoom=true;
                result = true;
            }
            return result;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector){
            boolean result = false;
            if (start_zoom & (!zoom)){
                // A factor below 0.9 zooms out and above 1.1 zooms in; anything between waits for
                // the next scale event.
                if (detector.getScaleFactor()<0.9) {
                    scales.out = true;
                }
                else if (detector.getScaleFactor() > 1.1) {
                    scales.out = false;
                }
                else return result;

                result = true;
                // zoom becomes true here, so further onScale events start no second zoom.
                scales.startZoom();
            }
            return result;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector){
            // Gives the input fields back when the pinch ends.
            enableAnchorInputs(true);
        }
    }

    /**
     * Fills all five inputs, including hidden ones, with the model's values and edit permissions.
     */
    private void fillAnchorInputs(){
        for (int i = 0; i < 5; i++){
            inputsTop[i].setValue(model.get_anchor(Model.ANCHOR_TOP,i));
            inputsBottom[i].setValue(model.get_anchor(Model.ANCHOR_BOTTOM,i));
            inputsTitle[i].setTitle(model.getScaleName(i));
            inputsTop[i].setEnabled(model.is_editable_top(i));
            inputsBottom[i].setEnabled(model.is_editable_bottom(i));
            inputsTitle[i].setEnabled(model.is_editable_title(i));
        }
    }

    /**
     * Enabling also needs the model's edit flag, so a field that is not editable stays disabled
     * after a gesture.
     */
    private static void enableAnchorInputs(boolean en){
        for (int i = 0; i < 5; i++){
            inputsTop[i].setEnabled(en && model.is_editable_top(i));
            inputsBottom[i].setEnabled(en && model.is_editable_bottom(i));
            inputsTitle[i].setEnabled(en && model.is_editable_title(i));
        }
    }

    @Override
    protected void onPause() {
        // Writes the model under the backup id each time the activity is paused.
        super.onPause();
        //speichert das Programm, wenn es den Fokus verliert
        model.writeModel((String) this.getResources().getText(R.string.backup_model_id), this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A failed read gives a fresh Model instead; either way the display is rebuilt from the
        // result.
        if (!model.readModel((String) this.getResources().getText(R.string.backup_model_id), this))
            model = new Model(this);
        displayModel();

        //set default-values
        zoom = false;
        start_zoom = false;

    }

    /**
     * Shows every scale of the model, then refreshes the layout, menu, title, inputs and labels
     * from it.
     */
    private void displayModel(){
        model.set_number_of_visible_scales(model.get_number_of_scales());
        scales.adaptToNumberOfVisibleScales(model.get_number_of_visible_scales());
        enableMISave();
        setTitle(model.getName());
        fillAnchorInputs();
        scales.clear_stored_numbers();
        scales.invalidate();
        scales.requestFocus();
    }

    private void enableMISave(){
        if (menuitemSaveModel != null) {
            // The default model cannot be saved in place, and a template can't either; before the
            // menu exists, this does nothing.
            if (model.get_id().equals(this.getText(R.string.default_model_id))) {
                menuitemSaveModel.setEnabled(false);
            } else menuitemSaveModel.setEnabled(!model.is_template());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored in the static field so enableMISave can update the item later.
        menuitemSaveModel = menu.findItem(R.id.action_save_model);

        enableMISave();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_load_predefined_model:
                openModelChange(false, true);
                result=true;
                break;

            case R.id.action_load_model:
                openModelChange(false,false);
                result=true;
                break;

            case R.id.action_save_model:
                // The default model has no own id to save under, so it goes through the save-as
                // screen instead.
                if (model.get_id().equals(getResources().getText(R.string.default_model_id))){
                    openModelChange(true, false);
                    result=true;
                }
                else {
                    saveModel();
                    result=true;
                }
                break;

            case R.id.action_save_model_as:
                openModelChange(true, false);
                result=true;
                break;

            case R.id.action_empty_model:
                clearModel();
                result=true;
                break;

            case R.id.action_settings:
                openSettings();
                result=true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Replaces the model with a fresh one; if it has changed, the user chooses to save first,
     * discard or keep working.
     */
    private void clearModel(){
        if (model.is_changed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getText(R.string.dialog_active_model_changed_titel));
            builder.setMessage(model.getName() + getResources().getText(R.string.dialog_active_model_changed_text));

            // Inside the listener act stands for the activity; it saves before the fresh model
            // replaces the current one.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // save
                    model.saveModel(act);
                    model = new Model(act);
                    displayModel();
                }
            });
            builder.setNeutralButton(R.string.nein, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // don't save
                    model = new Model(act);
                    displayModel();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            model = new Model(this);
            displayModel();
        }
    }

    private void saveModel(){
        model.saveModel(this);
        // The saved model counts as unchanged, so clearModel will not ask again.
        model.set_isChanged(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_model_saved_title);

        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    private void openSettings(){
        Intent intent = new Intent(this, SettingsActivity.class);

        // with this intend it now is possible to create an Activity, that a result to the
        // calling activity
        startActivityForResult(intent, ACTIVITY_SETTINGS);
    }

    /**
     * The two extras tell ModelChangeActivity whether to save or load and whether to list
     * predefined models.
     */
    private void openModelChange(boolean save, boolean predefined){
        Intent intent = new Intent(this, ModelChangeActivity.class);

        intent.putExtra("save", save);
        intent.putExtra("predefined", predefined);

        // with this intend it now is possible to create an Activity, that a result to the
        // calling activity
        startActivityForResult(intent, ACTIVITY_SAVE_LOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Neither request code starts any work here; onResume still runs on return and reloads the
        // model from the backup id.
        switch (requestCode) {
            case ACTIVITY_SAVE_LOAD:
                break;
            case ACTIVITY_SETTINGS:
                break;
        }
    }

}
