/*
 * Robolectric tests of the main server list. They cover adding servers through the FAB dialog,
 * storing entries and their RCON passwords in preferences, and showing A2S query results from a
 * local GameServer. They also cover deleting by long press, refusing bad input, falling back to
 * the placeholder after repeated failures, and hiding the FAB while the list scrolls. setUp only
 * starts the server, and each test calls start() itself. This lets a test save servers through
 * GlobalState first, which MainActivity then loads.
 */
package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.activities.ServerInfoActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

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
        // Port 27016 is only stored as the RCON port and is never contacted, because this test
        // only checks the A2S status.
        Screens.addServer(activity, CSGO, "My server", "127.0.0.1", String.valueOf(server.port("a2s")), "27016", "pw", true);

        JsonServerObject saved = state.getServers()[0];
        assertEquals(server.port("a2s"), saved.serverPort);
        assertEquals(27016, saved.rconPort);
        // The first password gets id 0 and is kept under "PWDKEY_0", and the counter
        // "currentPasswordId" moves on to 1 for the next password.
        assertEquals(0, saved.rconPasswordId);
        assertEquals("pw", state.getPreferences().getString("PWDKEY_0", null));
        assertEquals(1, state.getPreferences().getInt("currentPasswordId", 0));

        // Screens.row rebinds the row each time, so the wait sees the latest poll result.
        Screens.waitFor(() -> Screens.text(Screens.row(activity, 0), R.id.txtPlayerNumber).equals("2/16"));
        View row = Screens.row(activity, 0);
        assertEquals("My server", Screens.text(row, R.id.txtTitle));
        assertEquals("Stand-in Dust", Screens.text(row, R.id.txtSubTitle));
        // A ping of 0 or more shows the stored result came from a real answer.
        assertTrue(state.getServerPoller().getServer(0).getLastResult().ping >= 0);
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
        // The long press sets the row that the context menu acts on, and the menu item with the
        // delete id is then passed in directly.
        activity.onContextItemSelected(new RoboMenuItem(R.string.delete));

        // Deleting the first row removes it from the store, the console list and the saved list.
        // It also removes its password key (id 0) and leaves the other's key (id 1).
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
        // The password is stored under id 5 before the entry that refers to it is saved, so at
        // start the manager looks up "PWDKEY_5" for the entry.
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
        // The three dialogs each lack one required value: the name, the host, or a numeric port.
        Screens.addServer(activity, CSGO, "", "127.0.0.1", "27015", "27015", "", false);
        Screens.addServer(activity, CSGO, "Name", "", "27015", "27015", "", false);
        Screens.addServer(activity, CSGO, "Name", "127.0.0.1", "port", "27015", "", false);

        assertEquals("Enter a name, a host and numeric ports.", ShadowToast.getTextOfLatestToast());
        // Each refusal shows its own toast, which gives three toasts.
        assertEquals(3, ShadowToast.shownToastCount());
        // Nothing was saved, the saved list is still null rather than empty, and no password id
        // was used.
        assertNull(state.getServers());
        assertEquals(0, state.getServerPoller().getStore().getItemCount());
        assertEquals(0, state.getPreferences().getInt("currentPasswordId", 0));
    }

    @Test
    public void unansweredServerShowsNaAndTheFourthFailureFallsBackToThePlaceholder() throws Exception {
        start();
        // Nothing in this test serves port 9, so each poll of this entry fails.
        Screens.addServer(activity, "San Andreas Multiplayer", "Silent", "127.0.0.1", "9", "9", "", false);
        ServerManager manager = state.getServerPoller();
        ServerEntry silent = manager.getServer(0);
        // Before any answer, the row shows the game's name as its title and "NA" as its player
        // count.
        assertRow(0, "San Andreas Multiplayer", "NA");
        Screens.waitFor(() -> silent.getFailCount() == 1);
        assertRow(0, "San Andreas Multiplayer", "NA");

        ServerListItem good = new ServerListItem();
        good.title = "Silent";
        good.detail = "3/8";
        // A successful result replaces the placeholder with "Silent" and "3/8".
        manager.handleQueryResult(good, activity, silent, true);
        // The first three failures after a success keep the last good result on screen.
        for (int i = 0; i < 3; i++) {
            manager.handleQueryResult(silent.gameInfo.createPlaceholderStatus(), activity, silent, false);
            assertRow(0, "Silent", "3/8");
        }
        // The fourth failure in a row brings the game-name placeholder back.
        manager.handleQueryResult(silent.gameInfo.createPlaceholderStatus(), activity, silent, false);
        assertRow(0, "San Andreas Multiplayer", "NA");

        // A null result is stored too: its row says so, and a tap opens empty details.
        manager.handleQueryResult(null, activity, silent, true);
        assertRow(0, "Null", "Null");
        Screens.row(activity, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        ServerInfoActivity info = Robolectric.buildActivity(ServerInfoActivity.class, details).setup().get();
        // The details screen opened for the null result has no rows.
        assertEquals(0, ((RecyclerView) info.findViewById(R.id.recycler_server_info)).getAdapter().getItemCount());
    }

    /**
     * Time given to each touch event; it advances by each touch's pause so the gesture has a speed
     * Android can measure.
     */
    private long time;

    /** A finger's touch at height y on the server list, through the activity as Android hands it on. */
    private void touch(int action, int y, long pause) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_servers);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        time += pause;
        // x is the middle of the list, and y is measured from the list's top in window
        // coordinates.
        MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + list.getWidth() / 2f, at[1] + y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void fabHidesWhileTheListScrollsDownAndShowsGoingUp() {
        // Fourteen entries make the list taller than the screen so it can scroll.
        for (int i = 0; i < 14; i++) {
            state.addServer(CSGO, "Server " + i, "127.0.0.1", 1, 1, 0, false);
        }
        start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_servers);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        View fab = activity.findViewById(R.id.fab_add_server);
        time = SystemClock.uptimeMillis();

        int y = list.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, y, 0);
        // Moving the finger up 10 px every 20 ms scrolls the list down, until the third entry is
        // the first one shown.
        while (layout.findFirstVisibleItemPosition() < 2) {
            touch(MotionEvent.ACTION_MOVE, y -= 10, 20);
        }
        // The list stops short of its end, so it can still scroll both ways.
        assertTrue(layout.findLastVisibleItemPosition() < 13);
        // the button hides and shows through an animation
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, fab.getVisibility());
        // The finger lifts after a 1 s pause, which gives no fling.
        touch(MotionEvent.ACTION_UP, y, 1000);

        y = list.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, y, 100);
        // Dragging down 50 px scrolls back up without reaching the top.
        for (int i = 0; i < 5; i++) {
            touch(MotionEvent.ACTION_MOVE, y += 10, 20);
        }
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, fab.getVisibility());
        touch(MotionEvent.ACTION_UP, y, 1000);
    }

    @Test
    public void fabStaysWhenAListThatCannotScrollIsSwipedUp() {
        // Two entries fit on the screen, so the 200 px upward swipe below moves nothing and the
        // FAB stays visible.
        state.addServer(CSGO, "First", "127.0.0.1", 1, 1, 0, false);
        state.addServer(CSGO, "Second", "127.0.0.1", 1, 1, 0, false);
        start();
        time = SystemClock.uptimeMillis();

        touch(MotionEvent.ACTION_DOWN, 100, 0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 - 20 * i, 20);
        }
        touch(MotionEvent.ACTION_UP, -100, 1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_add_server).getVisibility());
    }
}
