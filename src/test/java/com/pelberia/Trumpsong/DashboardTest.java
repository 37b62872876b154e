/*
 * Robolectric tests of the dashboard: launching the manifest's launcher activity, its tile grid,
 * the share and about menu items, the navigation index and action bar through test subclasses, and
 * when the interstitial base class shows an ad. AudioPlayerTest also calls launch() to reach the
 * player through the first tile. Named and Hidden subclass DashboardActivity to fix its
 * overridable answers. Helper subclasses InterstitialHelperBase with fields the test flips one at
 * a time.
 */
package com.pelberia.Trumpsong;

import static com.pelberia.Trumpsong.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    /** The activity of the manifest's launcher filter, started. */
    static Activity launch() throws Exception {
        // The activity is looked up through the launcher intent filter rather than by class, so
        // the test starts whatever the manifest marks as launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Only the first resolved activity is used.
        String name = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                main.setClassName(app(), name)).setup().get();
        // The decor view is measured and laid out at 480 by 800 pixels so the RecyclerView has a
        // size to create its tile views in, which callers then reach with getChildAt(0).
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    @Test
    public void launcherOpensTheDashboardWhoseTileOpensThePlayer() throws Exception {
        Dashboard dashboard = (Dashboard) launch();
        assertEquals("Trumpsong", dashboard.getTitle().toString());
        assertTrue(dashboard.getSupportActionBar().isShowing());
        // On first launch the content ad layout is GONE and no dialog has been shown.
        assertEquals(View.GONE, dashboard.findViewById(R.id.contentAdLayout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recyclerView);
        // One tile per name returned by getActivityNames; tile 0 is a TextView labelled Audio
        // Player, and clicking it starts the player activity.
        assertEquals(dashboard.getActivityNames().length, grid.getAdapter().getItemCount());
        View tile = grid.getChildAt(0);
        assertEquals("Audio Player", ((TextView) tile).getText().toString());
        tile.performClick();
        assertEquals(Audioplayer_1610197580_56431df175.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareAndAboutItems() throws Exception {
        Dashboard dashboard = (Dashboard) launch();
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT extra, which carries the
        // plain-text share message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Check out Trumpsong: https://play.google.com/store/apps/details?id=com.pelberia.Trumpsong",
                send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        // OptionsMenuHandler returns false for the home item on the dashboard.
        assertFalse(OptionsMenuHandler.onOptionsItemSelected(dashboard, new RoboMenuItem(android.R.id.home)));
    }

    /**
     * Lists its own name second and the dashboard's first; it keeps the action bar and turns ads
     * off.
     */
    public static class Named extends DashboardActivity {
        @Override
        protected String[] getActivityNames() {
            return new String[]{"Dashboard", "DashboardTest$Named"};
        }

        @Override
        protected boolean shouldHideActionBar() {
            return false;
        }

        @Override
        protected boolean shouldShowAds() {
            return false;
        }
    }

    /**
     * Inherits Named's name list but hides the action bar.
     */
    public static class Hidden extends Named {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }

    @Test
    public void navigationIndexAndHiddenActionBar() {
        // Named gets index 1 and Dashboard -1; Hidden shares Named's name list yet also gets -1.
        assertEquals(1, Robolectric.buildActivity(Named.class).setup().get().navigationIndex);
        assertEquals(-1, Robolectric.buildActivity(Dashboard.class).setup().get().navigationIndex);
        Hidden hidden = Robolectric.buildActivity(Hidden.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        assertEquals(-1, hidden.navigationIndex);
    }

    /** An interstitial helper whose answers the test sets. */
    private static class Helper extends InterstitialHelperBase {
        /**
         * Each flag is the answer one overridden hook gives; resets counts calls to reset.
         */
        boolean needsActivity, ready = true, allowed = true, shows = true;
        int resets;

        protected int getAdType() { return AdTypes.DEFAULT; }
        protected boolean requiresActivity() { return needsActivity; }
        protected void reset() { resets++; }
        protected boolean isReady() { return ready; }
        protected boolean canShow(Activity activity) { return allowed; }
        protected boolean tryShow(Activity activity) { return shows; }
    }

    @Test
    public void interstitialShowsOnlyWhenReadyAndAllowed() {
        Helper helper = new Helper();
        // With every hook favourable, show succeeds even with a null activity, and reset runs
        // once.
        assertTrue(helper.show(null));
        assertEquals(1, helper.resets);
        // Each following case turns one answer unfavourable, and show returns false.
        helper.needsActivity = true;
        assertFalse(helper.show(null));
        helper.needsActivity = false;
        helper.ready = false;
        assertFalse(helper.show(null));
        helper.ready = true;
        helper.allowed = false;
        assertFalse(helper.show(null));
        helper.allowed = true;
        helper.shows = false;
        assertFalse(helper.show(null));
        // In none of those failing cases did reset run again, so the count is still 1.
        assertEquals(1, helper.resets);
        // AdHelper.onActivityCreated returns false here.
        assertFalse(AdHelper.onActivityCreated());
    }
}
