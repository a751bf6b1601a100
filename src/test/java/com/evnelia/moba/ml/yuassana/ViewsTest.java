/*
 * Checks the custom views on a fully set-up Activity, each built from a Robolectric attribute set.
 * AspectRatioImageView is measured against a 100×50 drawable under either fit. TintableImageView's
 * color filter follows its attribute, then a state list as its pressed state changes. SlidingPanel
 * is checked with Robolectric's shadowed animations, then with real animations driven frame by
 * frame through drawFrames. ColumnGridLayoutManager's span count is checked after a layout pass at
 * a fixed screen width, and again after reattaching.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** The views offered to layouts. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Set up through resume, so views placed in it attach to a window and get laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a view with the given aspectFit and a 100×50 drawable, a 2:1 ratio, then measures it
     * with the given specs.
     */
    private AspectRatioImageView measured(String fit, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit).build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        AspectRatioImageView widthLed = measured("width",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Width led: the exact width 300 gives height 300 × 50 / 100 = 150, within the 1000 limit.
        assertEquals(300, widthLed.getMeasuredWidth());
        assertEquals(150, widthLed.getMeasuredHeight());
        AspectRatioImageView heightLed = measured("height",
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // Height led: the exact height 200 gives width 200 × 100 / 50 = 400.
        assertEquals(400, heightLed.getMeasuredWidth());
        assertEquals(200, heightLed.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsForItsStates() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColors, "@android:color/white").build());
        // The white color from the attribute is applied at construction as an SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // The empty state set matches any state, so blue is the default and red applies only while
        // pressed; not being pressed, the view turns blue at once.
        view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Changing the pressed state refreshes the drawable state, which swaps the filter color.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(false);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesClosedAndOpens() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideDuration, "100").build());
        activity.setContentView(panel);
        // With shadowed animations, the fade's end is driven by looper time rather than by
        // drawing.
        panel.close();
        // The panel stays on screen for the whole fade, of the duration its attribute gives.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(100, panel.getAnimation().getDuration());
        // 300 ms is well past the 100 ms duration, so the fade has ended and hidden the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, panel.getVisibility());

        // The closed state outlives the view, as on a configuration change.
        Parcelable state = panel.onSaveInstanceState();
        // Built with no attributes, so its visibility can only come from the restored state.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());

        // Opening shows the panel at once.
        panel.open();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void slidingPanelOpenedDuringTheFadeStaysVisible() {
        // With real animations a fade advances only when the panel is drawn; the finally restores
        // the global switch so later tests keep shadowed animations.
        ShadowView.setUseRealViewAnimations(true);
        try {
            SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.slideDuration, "100").build());
            activity.setContentView(panel);
            panel.close();
            // One drawn frame starts the fade, so the following open lands while it is running.
            drawFrames(panel, 1);
            panel.open();
            // Frames go on as a device draws them: the stopped fade must not hide the panel.
            drawFrames(panel, 10);
            assertEquals(View.VISIBLE, panel.getVisibility());
            panel.close();
            // Ten frames of 50 ms run 500 ms, well past the 100 ms fade, so this close completes.
            drawFrames(panel, 10);
            assertEquals(View.GONE, panel.getVisibility());
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Frames as a device draws them: the parent draws the panel at the frame's time, then the queue runs. */
    private void drawFrames(SlidingPanel panel, int count) {
        // An offscreen 100×100 bitmap gives the draw calls a canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < count; frame++) {
            // drawChild is protected in ViewGroup, hence reflection; the current uptime is the
            // drawing time, which is what advances a running animation.
            ReflectionHelpers.callInstanceMethod(panel.getParent(), "drawChild", ClassParameter.from(Canvas.class, canvas),
                    ClassParameter.from(View.class, panel), ClassParameter.from(long.class, SystemClock.uptimeMillis()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void columnGridLayoutManagerFitsColumnsToTheStandardWidthEachTimeItIsAttached() {
        RecyclerView recycler = new RecyclerView(activity);
        // 2 is the column count the layout manager starts from.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layout);
        activity.setContentView(recycler);
        // Idling runs the layout pass, which is when the span count is set.
        shadowOf(Looper.getMainLooper()).idle();
        // 800 px shared by 2 columns gives 400 px columns; 1280 px fits 3 columns of 426 px best.
        assertEquals(1280, recycler.getWidth());
        assertEquals(3, layout.getSpanCount());

        activity.setContentView(new View(activity));
        // Swapping the content out and back detaches and reattaches the recycler, which triggers
        // the count again.
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // Attached again, the count is computed from the minimum of 2 again, not from the 3 applied before.
        assertEquals(3, layout.getSpanCount());
    }
}
