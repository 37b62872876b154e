/*
 * Shared handler for the dashboard's options menu: only the about item is acted on, opening an
 * alert with the app name and installed version.
 */
package com.pelberia.Trumpsong;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

final class OptionsMenuHandler {
    private OptionsMenuHandler() {
    }

    /** Handles the items of R.menu.dashboard_options_menu; false for any other item. */
    static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() != R.id.about) {
            return false;
        }
        String version;
        try {
            // The version comes from the package manager for this package; if the lookup fails,
            // the dialog shows an empty version.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // True tells the activity that the item was consumed.
        return true;
    }
}
