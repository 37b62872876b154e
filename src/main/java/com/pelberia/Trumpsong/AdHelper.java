package com.pelberia.Trumpsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad network is built into this app, so the banner area stays
 * empty and gone, and the interstitial that is offered never shows.
 */
final class AdHelper {
    private static final InterstitialHelperBase interstitialHelper = new AppBrainInterstitialHelper();

    private AdHelper() {
    }

    /** Leaves the banner area empty and gone. */
    static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Offers an interstitial, which the stand-in helper never shows. */
    static boolean onActivityCreated() {
        return interstitialHelper.show(null);
    }
}
