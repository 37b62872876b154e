package com.pelberia.Trumpsong;

/**
 * Passes a successful response for item on to the activity through access$3200.
 */
final class Audioplayer_1610197580_56431df175$16 implements InfoRequest.Listener {
    final Audioplayer_1610197580_56431df175 outer;
    final AudioItem item;

    Audioplayer_1610197580_56431df175$16(Audioplayer_1610197580_56431df175 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(InfoResponse response) {
        Audioplayer_1610197580_56431df175.access$3200(this.outer, this.item, response);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1) {
            // Any other code leaves errorMessage unchanged, and nothing is shown.
            this.outer.errorMessage = message;
        }
    }
}
