/*
 * Robolectric tests of the refresh-interval setting and of importing a saved list in an older
 * format. The interval tests use one saved entry that never answers. They reset its last-update
 * time to 0, so getTimeSinceUpdate stays large until the next poll, and a drop below 60 s marks a
 * refresh. The interval is chosen through the "listOn" ListPreference on the Settings screen,
 * which is opened from the drawer.
 */
package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;

import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ServerEntry server;

    /** Starts with one saved server that does not answer, queried once at resume. */
    private void startWithServer() throws Exception {
        state.addServer("San Andreas Multiplayer", "Silent", "127.0.0.1", 9, 9, 0, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = state.getServerPoller().getServer(0);
        // One failure shows the query at resume has run, so the reset that follows is not undone
        // by that query.
        Screens.waitFor(() -> server.getFailCount() == 1);
    }

    /** Opens Settings from the drawer and chooses an interval of the list. */
    @SuppressWarnings("deprecation")
    private void chooseInterval(String seconds) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_drawer);
        drawer.getMenu().performIdentifierAction(R.id.drawer_item_settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The drawer item must start SettingsActivity, which is then built from the same intent.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("listOn")).setValue(seconds);
    }

    private static long millisUntil(java.util.function.BooleanSupplier condition) throws Exception {
        long start = System.currentTimeMillis();
        Screens.waitFor(condition);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void choosingAnIntervalReschedulesTheRefresh() throws Exception {
        startWithServer();
        server.setLastUpdate(0);
        chooseInterval("5");
        long waited = millisUntil(() -> server.getTimeSinceUpdate() < 60000);
        // With "5" chosen, the next refresh must come between 4 and 12 seconds later.
        assertTrue("refreshed after " + waited + " ms", waited > 4000 && waited < 12000);
    }

    @Test
    public void offStopsTheRefresh() throws Exception {
        startWithServer();
        server.setLastUpdate(0);
        chooseInterval("5");
        Screens.waitFor(() -> server.getTimeSinceUpdate() < 60000);
        // "-1" is the value that turns the refresh off.
        chooseInterval("-1");
        server.setLastUpdate(0);
        // The looper runs for about 7 s (140 × 50 ms), which is longer than the 5 s interval that
        // was set before.
        for (int i = 0; i < 140; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(server.getTimeSinceUpdate() > 60000);
    }

    @Test
    public void serverListOfAnOlderVersionIsImportedAtStart() throws Exception {
        // With the older "eula_3" key set and no list file, a fresh onCreate finds no saved
        // servers.
        state.getPreferences().edit().putBoolean("eula_3", true).commit();
        state.onCreate();
        assertEquals(null, state.getServers());

        // A list file in the older format is written into the app's data directory.
        try (FileWriter file = new FileWriter(new File(state.getApplicationInfo().dataDir, "ServerList.json"))) {
            file.write("[{\"gameName\":\"Minecraft\",\"serverName\":\"Old world\",\"hostName\":\"127.0.0.1\",\n"
                    + "\"rconPort\":25575,\"serverPort\":25565,\"rconPasswordId\":0,\"rconEnabled\":true}]");
        }
        // The next onCreate reads the file, and MainActivity then loads the imported entry with
        // its RCON port 25575.
        state.onCreate();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Old world", state.getServers()[0].serverName);
        assertEquals(1, state.getServerPoller().getStore().getItemCount());
        assertEquals(25575, state.getServerPoller().getServer(0).rconPort);
    }
}
