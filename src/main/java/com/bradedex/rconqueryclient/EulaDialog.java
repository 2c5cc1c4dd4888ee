/*
 * Shows a license dialog that cannot be dismissed by back or an outside tap, once per app version
 * code, and records acceptance in the default shared preferences under a key built from that code.
 * The caller invokes showEulaIfNeeded, which reads the flag and builds the dialog only when the
 * flag is absent. OK stores the flag and closes the dialog, while Cancel finishes the owning
 * activity, so the dialog shows again at the next call until it is accepted.
 */
package com.bradedex.rconqueryclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * EULA dialog shown on the first launch of each app version
 */
public class EulaDialog {
    private Activity activity;

    public EulaDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when the package manager cannot find this app's own package; the stack trace is
     * printed and no exception reaches the caller.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public void showEulaIfNeeded() {
        final PackageInfo versionInfo = getPackageInfo();
        // Keying by versionCode asks again for each new version, e.g. versionCode 7 checks eula_7
        // and ignores an eula_6 flag left from an earlier version.
        final String eulaKey = "eula_" + versionInfo.versionCode;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean hasBeenShown = preferences.getBoolean(eulaKey, false);

        if (!hasBeenShown) {
            String title = activity.getString(R.string.app_name) + " v" + versionInfo.versionName;
            String message = activity.getString(R.string.eula);

            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(eulaKey, true);
                            // commit writes synchronously, so the flag is stored before the dialog
                            // closes.
                            editor.commit();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining stores no flag, so the next showEulaIfNeeded call shows
                            // the dialog again.
                            activity.finish();
                        }
                    })
                    .create().show();
        }
    }
}
