package com.pelberia.Trumpsong;

import android.widget.Toast;

final class Audioplayer_1610197580_56431df175$19 implements Runnable {
    final Audioplayer_1610197580_56431df175 outer;

    Audioplayer_1610197580_56431df175$19(Audioplayer_1610197580_56431df175 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 2 is not opened on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
