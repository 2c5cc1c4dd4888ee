/*
 * Decides whether server data kept by an earlier install should be moved into shared preferences,
 * and performs that move. needsConversion compares the eula_<n> flags against the installed
 * versionCode from getPackageInfo and checks for an existing serverList_ key. convertServerList
 * then copies the text of the server list file into that key.
 */
package com.bradedex.rconqueryclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;

public class PreferenceConverter {
    /**
     * Gets the appropriate version numbers for versions that have accepted the EULA.
     */
    public static int[] getAcceptedVersions(SharedPreferences preferences, int current) {
        // Only versions strictly below current are checked, so the result is in ascending order.
        ArrayList<Integer> olderVersions = new ArrayList<>();

        for (int i = 0; i < current; i++) {
            if (preferences.getBoolean("eula_" + i, false)) {
                olderVersions.add(i);
            }
        }

        int[] oldVersionIDs = new int[olderVersions.size()];
        for (int i = 0; i < oldVersionIDs.length; i++) {
            oldVersionIDs[i] = olderVersions.get(i);
        }

        return oldVersionIDs;
    }

    /**
     * Checks systems to see if any instance of an older version has been initialized. This will only return false if it
     * is certain that conversion is not needed.
     */
    public static boolean needsConversion(GlobalState state, SharedPreferences preferences) {
        int currentVersionCode = getPackageInfo(state).versionCode;
        int[] olderVersions = getAcceptedVersions(preferences, currentVersionCode);

        // No accepted EULA from an earlier version means nothing older was set up.
        if (olderVersions.length == 0) {
            Logger.log(PreferenceConverter.class.getName(), "No conversion needed: olderVersions");
            return false;
        }

        for (int i = 0; i < olderVersions.length; i++) {
            if (olderVersions[i] == currentVersionCode) {
                Logger.log(PreferenceConverter.class.getName(), "currentVersionCode");
                return false;
            }
        }

        // An existing serverList_ entry means the data is already in preferences.
        if (preferences.contains("serverList_")) {
            Logger.log(PreferenceConverter.class.getName(), "Key");
            return false;
        }

        return true;
    }

    public static void convertServerList(GlobalState state) throws IOException {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(state);
        // The file contents are stored under serverList_ exactly as read; an empty file still
        // writes an empty string, which makes the key present for later needsConversion checks.
        final String data = state.readServerListFile();

        if (data.isEmpty()) {
            Logger.log(PreferenceConverter.class.getName(), "Converted, but server list is empty.");
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("serverList_", data);
        // commit writes synchronously, so the key is persisted before this method returns.
        editor.commit();
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            // Returns null when the package lookup fails.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

}
