/*
 * Runnable that starts a stored Animation on a View it holds only weakly, so it can be posted to
 * run later without keeping the view alive.
 */
package com.pelberia.Trumpsong;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        viewRef = new WeakReference<>(view);
        animation = anim;
    }

    // Starts the animation unless the view has been collected or is gone.
    public final void run() {
        View v = viewRef.get();
        // A null animation is also skipped silently.
        if (v == null || animation == null) return;
        if (v.getVisibility() == View.GONE) return;
        v.startAnimation(animation);
    }
}
