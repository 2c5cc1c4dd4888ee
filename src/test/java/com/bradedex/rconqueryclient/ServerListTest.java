package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.serialization.JsonServerObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private static final String CSGO = "Counter-Strike: Global Offensive";
    private GameServer server;
    private MainActivity activity;
    private GlobalState state;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start("--name", "Stand-in Dust", "--max", "16", "--player", "Alice:12", "--player", "Bob:7", "--a2s", "0");
        state = (GlobalState) RuntimeEnvironment.getApplication();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void addedServerShowsItsQueriedStatus() throws Exception {
        start();
        Screens.addServer(activity, CSGO, "My server", "127.0.0.1", String.valueOf(server.port("a2s")), "27016", "pw", true);

        JsonServerObject saved = state.getServers()[0];
        assertEquals(server.port("a2s"), saved.serverPort);
        assertEquals(27016, saved.rconPort);
        assertEquals(0, saved.rconPasswordId);
        assertEquals("pw", state.getPreferences().getString("PWDKEY_0", null));
        assertEquals(1, state.getPreferences().getInt("currentPasswordId", 0));

        Screens.waitFor(() -> Screens.text(Screens.row(activity, 0), R.id.txtPlayerNumber).equals("2/16"));
        View row = Screens.row(activity, 0);
        assertEquals("My server", Screens.text(row, R.id.txtTitle));
        assertEquals("Stand-in Dust", Screens.text(row, R.id.txtSubTitle));
        assertTrue(state.getServerPoller().getServer(0).getLastResult().position >= 0);
    }

    private void assertRow(int i, String title, String players) {
        View row = Screens.row(activity, i);
        assertEquals(title, Screens.text(row, R.id.txtTitle));
        assertEquals(players, Screens.text(row, R.id.txtPlayerNumber));
    }

    @Test
    public void longPressDeleteRemovesRowConsoleSavedEntryAndPassword() {
        start();
        Screens.addServer(activity, CSGO, "First", "127.0.0.1", "1", "1", "one", false);
        Screens.addServer(activity, CSGO, "Second", "127.0.0.1", "2", "2", "two", false);

        ((RecyclerView) activity.findViewById(R.id.recycler_servers)).getChildAt(0).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(R.string.delete));

        assertEquals(1, state.getServerPoller().getStore().getItemCount());
        assertEquals(1, state.getServerPoller().getConsoleAdapter().getCount());
        assertEquals(1, state.getServers().length);
        assertEquals("Second", state.getServers()[0].serverName);
        assertNull(state.getPreferences().getString("PWDKEY_0", null));
        assertEquals("two", state.getPreferences().getString("PWDKEY_1", null));
        assertEquals("Server removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedServersComeBackAtTheNextStartWithTheirPasswords() throws Exception {
        state.getPreferences().edit().putString("PWDKEY_5", "secret").commit();
        state.addServer(CSGO, "Saved", "127.0.0.1", server.port("a2s"), 27016, 5, true);
        start();

        ServerManager manager = state.getServerPoller();
        assertEquals(1, manager.getServers().length);
        assertEquals("secret", manager.getServer(0).password);
        assertEquals(27016, manager.getServer(0).rconPort);
        Screens.waitFor(() -> Screens.text(Screens.row(activity, 0), R.id.txtPlayerNumber).equals("2/16"));
    }

    @Test
    public void emptyNameOrHostOrNonNumericPortIsRefused() {
        start();
        Screens.addServer(activity, CSGO, "", "127.0.0.1", "27015", "27015", "", false);
        Screens.addServer(activity, CSGO, "Name", "", "27015", "27015", "", false);
        Screens.addServer(activity, CSGO, "Name", "127.0.0.1", "port", "27015", "", false);

        assertEquals("Enter a name, a host and numeric ports.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(state.getServers());
        assertEquals(0, state.getServerPoller().getStore().getItemCount());
        assertEquals(0, state.getPreferences().getInt("currentPasswordId", 0));
    }

    @Test
    public void unansweredServerShowsNaAndTheFourthFailureFallsBackToThePlaceholder() throws Exception {
        start();
        Screens.addServer(activity, "San Andreas Multiplayer", "Silent", "127.0.0.1", "9", "9", "", false);
        ServerManager manager = state.getServerPoller();
        ServerEntry2 silent = manager.getServer(0);
        assertRow(0, "San Andreas Multiplayer", "NA");
        Screens.waitFor(() -> silent.getFailCount() == 1);
        assertRow(0, "San Andreas Multiplayer", "NA");

        ServerListItem good = new ServerListItem();
        good.title = "Silent";
        good.detail = "3/8";
        manager.handleQueryResult(good, activity, silent, true);
        for (int i = 0; i < 3; i++) {
            manager.handleQueryResult(silent.gameInfo.createPlaceholderStatus(), activity, silent, false);
            assertRow(0, "Silent", "3/8");
        }
        manager.handleQueryResult(silent.gameInfo.createPlaceholderStatus(), activity, silent, false);
        assertRow(0, "San Andreas Multiplayer", "NA");
    }

    @Test
    public void fabHidesWhileTheListScrollsDownAndShowsGoingUp() {
        start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_servers);
        View fab = activity.findViewById(R.id.fab_add_server);

        assertTrue(list.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        list.dispatchNestedScroll(0, 30, 0, 0, null);
        assertEquals(View.GONE, fab.getVisibility());
        list.dispatchNestedScroll(0, -30, 0, 0, null);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
