/*
 * Interstitial helper registered under the name "appbrain" that never shows anything. It reports
 * not ready, refuses canShow and fails every tryShow, using the default ad type without needing an
 * activity.
 */
package com.pelberia.Trumpsong;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getAdType() {
        return AdTypes.DEFAULT;
    }
    @Override
    public String getName() {
        return "appbrain";
    }
    @Override
    protected boolean requiresActivity() {
        return false;
    }

    @Override
    protected void reset() {
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
