/*
 * Interstitial helper that does nothing: its readiness check, show check and show attempt all
 * return false, using the default ad type without needing an activity.
 */
package com.pelberia.Trumpsong;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getAdType() {
        return AdTypes.DEFAULT;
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
