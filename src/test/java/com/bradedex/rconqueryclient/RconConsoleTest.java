/*
 * Robolectric tests that drive the RCON console screen against a local GameServer with one
 * listener per protocol (Source, Minecraft, ARK, BattlEye) and the password "secret". Each console
 * test adds a server entry through the ServerManager held by GlobalState and opens ConsoleActivity
 * from the drawer's console list. It then waits on the background connection through
 * Screens.waitFor, echoes a command, kicks the first player through the long-press action dialog,
 * and checks that a reopened console shows the same output. Other tests cover wrong passwords,
 * refused connections, receivers ending when the server closes, and the player-list parsers called
 * directly.
 */
package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.rconqueryclient.activities.ConsoleActivity;
import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.network.ReceiverThread;
import com.bradedex.rconqueryclient.rconprotocol.ArkRConProtocol;
import com.bradedex.rconqueryclient.rconprotocol.BattlEyeRConProtocol;
import com.bradedex.rconqueryclient.rconprotocol.MinecraftRConProtocol;
import com.bradedex.rconqueryclient.rconprotocol.SourceRConProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RconConsoleTest {
    private GameServer server;
    private MainActivity main;
    private GlobalState state;

    @Before
    public void setUp() throws Exception {
        // Every listener is given port 0, and its real port is read back later with
        // server.port(name). The two players are what each kick test expects to shrink to Bob
        // alone.
        server = GameServer.start("--password", "secret", "--player", "Alice:12", "--player", "Bob:7",
                "--source-rcon", "0", "--minecraft-rcon", "0", "--ark-rcon", "0", "--battleye", "0");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The application object is the GlobalState, which is how the tests reach the
        // ServerManager and its saved entries.
        state = (GlobalState) main.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Console tests leave their protocol connected, so each entry's protocol is stopped here
        // before the server closes.
        for (ServerEntry entry : state.getServerPoller().getServers()) {
            if (entry.gameInfo.rconProtocol != null) {
                entry.gameInfo.rconProtocol.stop();
            }
        }
        server.close();
    }

    /** Adds a server with RCON, then opens its console from the drawer's console list. */
    private ActivityController<ConsoleActivity> openConsole(String game, int port, String password) {
        ServerManager manager = state.getServerPoller();
        // The query port is a fixed 1, since the console only uses the RCON port passed after it.
        // The position comes from the store, and the list index used below assumes the new entry
        // is the last one.
        manager.addServer(new ServerEntry(game, "Rcon", "127.0.0.1", password, 1, port, true,
                manager.getStore().getNextPosition(), state));
        ListView consoles = (ListView) main.findViewById(R.id.list_consoles);
        int position = manager.getServers().length - 1;
        // Clicking the row makes MainActivity start the console, and the started intent is then
        // checked for the row's index as its "position" extra.
        consoles.performItemClick(consoles.getAdapter().getView(position, null, consoles), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(position, intent.getIntExtra("position", -1));
        // setup() runs create, start and resume, and the console starts connecting during these.
        return Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
    }

    private static String output(ConsoleActivity console) {
        return ((TextView) console.findViewById(R.id.txt_console_output)).getText().toString();
    }

    private static void send(ConsoleActivity console, String command) {
        ((EditText) console.findViewById(R.id.edit_command)).setText(command);
        console.findViewById(R.id.btn_send).performClick();
    }

    private static int playerCount(ConsoleActivity console) {
        return ((ListView) console.findViewById(R.id.list_players)).getAdapter().getCount();
    }

    /** Connects, echoes a command, lists the players and runs the action on the first one. */
    private void runConsole(String game, String protocol, String action, String command, String echo) throws Exception {
        ActivityController<ConsoleActivity> controller = openConsole(game, server.port(protocol), "secret");
        ConsoleActivity console = controller.get();
        // "Connecting…" is already shown when setup returns, while "Connected." only appears once
        // the main looper has been run.
        assertTrue(output(console).startsWith("Connecting…"));
        Screens.waitFor(() -> output(console).contains("Connected."));

        send(console, "hello there");
        // The echo is passed in per protocol because the BattlEye client shows the answer without
        // its first byte.
        Screens.waitFor(() -> output(console).contains(echo));

        console.findViewById(R.id.btn_refresh).performClick();
        Screens.waitFor(() -> playerCount(console) == 2);

        ListView players = (ListView) console.findViewById(R.id.list_players);
        // A long press on the first row opens a dialog listing that protocol's actions.
        players.getChildAt(0).performLongClick();
        android.widget.ListAdapter actions = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        int chosen = 0;
        // The action is found by its label because each protocol offers its own list in its own
        // order.
        while (!actions.getItem(chosen).toString().equals(action)) {
            chosen++;
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(chosen);
        EditText commandLine = (EditText) console.findViewById(R.id.edit_command);
        // Choosing an action only writes the formatted command into the command line, and nothing
        // is sent until the send button is pressed. trim() only touches the ends, so the double
        // space inside the ARK command must match exactly.
        assertEquals(command, commandLine.getText().toString().trim());
        console.findViewById(R.id.btn_send).performClick();
        // The test waits for the server to drop the player before refreshing, so the refresh
        // cannot return the old list.
        Screens.waitFor(() -> server.playerNames().size() == 1);
        console.findViewById(R.id.btn_refresh).performClick();
        Screens.waitFor(() -> playerCount(console) == 1);
        assertEquals(Collections.singletonList("Bob"), server.playerNames());

        String before = output(console);
        // After the first console is destroyed, a new one for the same position must show the very
        // same text. This means the output is kept outside the activity.
        controller.pause().stop().destroy();
        ConsoleActivity reopened = reopenConsole(state.getServerPoller().getServers().length - 1);
        assertEquals(before, output(reopened));
    }

    private ConsoleActivity reopenConsole(int position) {
        // The console is reopened with a direct intent carrying the position, rather than through
        // the drawer.
        Intent intent = new Intent(main, ConsoleActivity.class).putExtra("position", position);
        return Robolectric.buildActivity(ConsoleActivity.class, intent).setup().get();
    }

    @Test
    public void sourceConsole() throws Exception {
        // Each answer comes in two pieces, the first inside its size field.
        server.splitTcp = true;
        // With splitTcp set, the Source client must put the answer back together across two reads
        // before it can echo or list players.
        runConsole("Counter-Strike: Global Offensive", "source-rcon", "Kick", "kick \"Alice\"", "hello there");
    }

    @Test
    public void minecraftConsole() throws Exception {
        // The expected command comes from the protocol's own format, and only its start is pinned
        // because text may follow the name.
        String kick = new MinecraftRConProtocol("pw", "127.0.0.1", 1).format("Kick", "Alice");
        assertTrue(kick.startsWith("kick Alice "));
        runConsole("Minecraft", "minecraft-rcon", "Kick", kick, "hello there");
    }

    @Test
    public void arkConsole() throws Exception {
        // ARK kicks by the player's numeric ID rather than by name.
        runConsole("ARK: Survival Evolved", "ark-rcon", "KickPlayer", "KickPlayer  76561198000000001", "hello there");
    }

    @Test
    public void battlEyeConsole() throws Exception {
        // The BattlEye client takes the first byte of an answer as a flag.
        runConsole("Arma 2", "battleye", "Kick", "kick 1", "ello there");
    }

    @Test
    public void wrongPasswordIsReportedByEachProtocol() throws Exception {
        ConsoleActivity source = openConsole("Counter-Strike: Global Offensive", server.port("source-rcon"), "wrong").get();
        Screens.waitFor(() -> output(source).contains("Connection failed: wrong password."));
        ConsoleActivity ark = openConsole("ARK: Survival Evolved", server.port("ark-rcon"), "wrong").get();
        Screens.waitFor(() -> output(ark).contains("Connection failed: wrong password."));
        ConsoleActivity battlEye = openConsole("Arma 2", server.port("battleye"), "wrong").get();
        Screens.waitFor(() -> output(battlEye).contains("Connection failed: wrong password."));
        ConsoleActivity minecraft = openConsole("Minecraft", server.port("minecraft-rcon"), "wrong").get();
        // Minecraft reports no wrong password here; the console shows a lost connection, then a
        // timeout, and never "Connected.".
        Screens.waitFor(() -> output(minecraft).contains("Connection lost."));
        Screens.waitFor(() -> output(minecraft).contains("Connection timed out."));
        assertTrue(!output(minecraft).contains("Connected."));
    }

    @Test
    public void failedConnectionIsReportedAndClosedOneEndsTheReceiver() throws Exception {
        // Binding a port and closing it at once leaves a loopback port that nothing listens on, so
        // the Source connect attempt fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ConsoleActivity source = openConsole("Counter-Strike: Global Offensive", closed.getLocalPort(), "secret").get();
        Screens.waitFor(() -> output(source).contains("Could not connect to the server."));

        ConsoleActivity minecraft = openConsole("Minecraft", server.port("minecraft-rcon"), "secret").get();
        Screens.waitFor(() -> output(minecraft).contains("Connected."));
        // Once the server is gone, every ReceiverThread still alive, from any console opened in
        // this test, must end within 15 s.
        server.close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReceiverThread) {
                thread.join(15000);
                assertFalse("receiver still running", thread.isAlive());
            }
        }
    }

    @Test
    public void playerListParsersHandleEmptyAndOddLists() {
        SourceRConProtocol source = new SourceRConProtocol("pw", "127.0.0.1", 1);
        // A list that reports "0 users" yields an empty array.
        assertEquals(0, source.parseUsers("<slot:userid:\"name\">\n0 users\n").length);
        // The quoted name keeps its space, the non-numeric user id "x" comes out as 0, and the
        // slot is 3.
        assertEquals("Bo b {userId=0, slot=3}", source.parseUsers("<slot:userid:\"name\">\n3:x:\"Bo b\"\n1 users\n")[0].toString());

        MinecraftRConProtocol minecraft = new MinecraftRConProtocol("pw", "127.0.0.1", 1);
        // Names are split at the comma and trimmed, so ",  Bob " gives "Bob".
        assertArrayEquals(new Object[] {"Alice", "Bob"}, minecraft.parsePlayers("There are 2/20 players online: Alice,  Bob \n"));

        ArkRConProtocol ark = new ArkRConProtocol("pw", "127.0.0.1", 1);
        // Both the "No Players Connected" answer and an empty answer give no players.
        assertEquals(0, ark.parsePlayers("No Players Connected").length);
        assertEquals(0, ark.parsePlayers("").length);
        // In "4. Al.ice, 7656", the index is 4 and the steam ID is 7656. The name keeps its
        // leading space and the dot inside it.
        assertEquals(" Al.ice {index=4, steamId 7656}", ark.parsePlayers("4. Al.ice, 7656")[0].toString());

        BattlEyeRConProtocol battlEye = new BattlEyeRConProtocol("pw", "127.0.0.1", 1);
        // The header starts at "layers" because the first byte of a BattlEye answer is taken as a
        // flag.
        String header = "layers on server:\n[#] [IP Address]:[Port] [Ping] [GUID] [Name]\n" + "-".repeat(50) + "\n";
        assertEquals(0, battlEye.parsePlayers(header + "(0 players in total)").length);
        // A "-" ping is read as 0, and the GUID keeps its "(OK)" suffix.
        assertEquals("Alice {number=7, ping=0, address='1.2.3.4:2304', guid='abc(OK)'}",
                battlEye.parsePlayers(header + "7 1.2.3.4:2304 - abc(OK) Alice\n(1 players in total)")[0].toString());
    }
}
