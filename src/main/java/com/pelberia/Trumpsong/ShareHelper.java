package com.pelberia.Trumpsong;

import android.app.Activity;
import android.content.Intent;

final class ShareHelper {
    private ShareHelper() {
    }

    /** A chooser for sharing a line that names the app and its store page. */
    static Intent createShareIntent(Activity activity) {
        String storePage = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT,
                activity.getString(R.string.share_text, activity.getString(R.string.app_name), storePage));
        return Intent.createChooser(send, activity.getString(R.string.share_chooser_title));
    }
}
