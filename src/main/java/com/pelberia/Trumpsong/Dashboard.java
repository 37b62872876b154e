package com.pelberia.Trumpsong;

/**
 * The launcher: a dashboard with its action bar and the banner area.
 */
public class Dashboard extends DashboardActivity {
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}
