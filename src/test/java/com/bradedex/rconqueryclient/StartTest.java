/*
 * Robolectric tests of the first start. At start, GlobalState has a game list and no servers, the
 * EULA dialog is shown and the drawer is closed. Accepting the EULA stores "eula_4", so the dialog
 * does not come back at the next start. After the preferences are cleared, declining it finishes
 * the activity.
 */
package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;

import org.robolectric.RuntimeEnvironment;

import com.bradedex.rconqueryclient.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsGlobalStateThenMainActivityWithTheEula() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        GlobalState state = (GlobalState) activity.getApplication();
        assertTrue(state.getGameList().getNames().length > 0);
        // An unknown game name gives null rather than an error.
        assertNull(state.getGameList().getGameDetails("No such game"));
        assertEquals(0, state.getServerPoller().getStore().getItemCount());
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void eulaAcceptedOnceIsNotShownAgainAndCancelFinishes() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Acceptance is kept as "eula_4" in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("eula_4", false));
        assertFalse(first.isFinishing());

        // Resetting the dialog record means a null latest dialog afterwards proves the second
        // start showed none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clearing all preferences removes the acceptance, so the next start asks again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(declined.isFinishing());
    }
}
