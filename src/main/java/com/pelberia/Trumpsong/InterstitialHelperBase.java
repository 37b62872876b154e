package com.pelberia.Trumpsong;

import android.app.Activity;

/**
 * The common part of the interstitial ad helpers: show() asks the helper whether it may show,
 * and resets it after a show.
 */
public abstract class InterstitialHelperBase {
    protected abstract int getAdType();

    protected abstract boolean requiresActivity();

    protected abstract void reset();

    protected abstract boolean isReady();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    public String getName() {
        return "default";
    }

    /**
     * False when an activity is required and missing, when the ad is not ready, or when it may
     * not show now; otherwise the result of tryShow.
     */
    public boolean show(Activity activity) {
        if (requiresActivity() && activity == null) {
            return false;
        }
        if (!isReady() || !canShow(activity)) {
            return false;
        }
        boolean shown = tryShow(activity);
        if (shown) {
            reset();
        }
        return shown;
    }
}
