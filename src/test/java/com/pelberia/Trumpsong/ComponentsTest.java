/*
 * Robolectric tests of small UI pieces: how ColumnGridLayoutManager picks its column count under
 * tablet and phone screen qualifiers, the title wrapping of CustomCheckboxPreference, and
 * AnimationStarter's check on view visibility. The spanCount helper measures and lays out a
 * RecyclerView at an exact pixel width before asking the manager, because the count it computes
 * depends on the laid-out width.
 */
package com.pelberia.Trumpsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /** The span count that the manager picks for a grid of the given width. */
    private static int spanCount(int width, int spanCount) {
        // Height is fixed at 100 pixels, so width is the only input that changes between calls;
        // the manager is built with the same span count that is then passed to computeSpanCount.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        grid.setLayoutManager(manager);
        activity.setContentView(grid, new FrameLayout.LayoutParams(width, 100));
        // Measuring with EXACTLY specs and then laying out gives the grid a real width for the
        // manager to divide into columns.
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, width, 100);
        return manager.computeSpanCount(spanCount);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void gridOnATabletPicksTheColumnsNearestTheTargetWidth() {
        // At mdpi one pixel is one dp, so on this tablet a width of 900 keeps 3 columns while 1800
        // gives 5, even though 3 were requested both times.
        assertEquals(3, spanCount(900, 3));
        assertEquals(5, spanCount(1800, 3));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void gridOnAPhoneOrUnmeasuredKeepsItsSpanCount() {
        // On a phone-sized configuration the same 1800-pixel width keeps the requested 3.
        assertEquals(3, spanCount(1800, 3));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        // Before the manager is attached, and after attaching without any measure, the requested
        // count of 4 comes back unchanged.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        assertEquals(4, manager.computeSpanCount(4));
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        assertEquals(4, manager.computeSpanCount(4));
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // Forcing single-line first shows that binding the preference is what sets max lines to
        // Integer.MAX_VALUE.
        title.setSingleLine(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line on a phone screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void animationStarterStartsOnlyOnAVisibleView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View visible = new View(activity);
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        // The same animation runs through the starter on both views; only the visible view ends up
        // holding it, and it has not ended yet.
        new AnimationStarter(visible, fade).run();
        new AnimationStarter(gone, fade).run();
        assertSame(fade, visible.getAnimation());
        assertNull(gone.getAnimation());
        assertFalse(fade.hasEnded());
        // Only checks that getScreenWidth reports a positive width.
        assertTrue(UiUtils.getScreenWidth(activity) > 0);
    }
}
