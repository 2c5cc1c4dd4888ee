/*
 * Robolectric tests that start one GameServer answering many query protocols on separate ports,
 * open MainActivity, and add servers through the ServerManager the way the app does. queryRow is
 * the shared path: it adds a row, starts its query, waits for a result or a failure, and checks
 * the drawn row, after which each protocol test checks player names or a rule in the returned node
 * tree. Other tests open ServerInfoActivity with a result, and use a local UDP peer from
 * fakeServer to feed silent, malformed or truncated answers straight to a protocol. tearDown
 * closes both servers after every test.
 */
package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.activities.ServerInfoActivity;
import com.bradedex.rconqueryclient.adapter.ServerInfoAdapter;
import com.bradedex.rconqueryclient.data.QueryTypeSelector;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class QueryProtocolsTest {
    private GameServer server;
    private MainActivity activity;
    private GlobalState state;
    private DatagramSocket fake;

    @Before
    public void setUp() throws Exception {
        // A single GameServer serves every protocol; tests read each protocol's port with
        // server.port. The three players and the max of 24 are what queryRow's "3/24" check
        // expects.
        server = GameServer.start("--name", "Stand-in Arena", "--map", "Arena", "--max", "24",
                "--player", "Alice:12", "--player", "Bob:7", "--player", "Carol:3",
                "--a2s", "0", "--goldsrc", "0", "--bf3", "0", "--bf4", "0", "--gamespy", "0", "--gamespy2", "0",
                "--gamespy3", "0", "--gs3nochallenge", "0", "--minecraft-query", "0", "--samp", "0", "--ase", "0");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = (GlobalState) activity.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // fake is only set by fakeServer, so most tests leave it null.
        if (fake != null) {
            fake.close();
        }
    }

    /** Adds a server of the game as the app does, queries it and returns its row's result. */
    private ServerListItem queryRow(String game, int port) throws Exception {
        ServerManager manager = state.getServerPoller();
        // RCON is disabled and the password is empty; the same port is given for both query and
        // RCON.
        ServerEntry entry = new ServerEntry(game, "Row", "127.0.0.1", "", port, port, false,
                manager.getStore().getNextPosition(), state);
        manager.addServer(entry);
        manager.updateServer(activity, entry);
        // The wait ends once the detail moves off the "NA" placeholder or a failure has been
        // counted, and the next assertion tells those two outcomes apart.
        Screens.waitFor(() -> !"NA".equals(entry.getLastResult().detail) || entry.getFailCount() > 0);
        assertEquals("query failed", 0, entry.getFailCount());
        // The new row is the last one, because it was just added.
        View row = Screens.row(activity, manager.getServers().length - 1);
        assertEquals("Row", Screens.text(row, R.id.txtTitle));
        assertEquals("Stand-in Arena", Screens.text(row, R.id.txtSubTitle));
        assertEquals("3/24", Screens.text(row, R.id.txtPlayerNumber));
        assertTrue(entry.getLastResult().ping >= 0);
        return entry.getLastResult();
    }

    private static List<String> players(ServerListItem item) {
        List<String> names = new ArrayList<String>();
        // Player names are the values of the children of the "players" node.
        for (QueryResultNode player : item.node.findChild("players").getChildren()) {
            names.add(player.getValue());
        }
        return names;
    }

    /**
     * Expected names, in the order the players were passed to the GameServer.
     */
    private static final List<String> ALL = Arrays.asList("Alice", "Bob", "Carol");

    @Test
    public void a2s() throws Exception {
        ServerListItem item = queryRow("Counter-Strike: Global Offensive", server.port("a2s"));
        assertEquals(ALL, players(item));
        // Alice's 12 frags are stored as the string "12" under "frags".
        assertEquals("12", item.node.findChild("players").getChildren().get(0).findChild("frags").getValue());
    }

    @Test
    public void goldSrc() throws Exception {
        assertEquals(ALL, players(queryRow("Counter-Strike 1.6", server.port("goldsrc"))));
    }

    @Test
    public void a2sSplitBzip2AnswerIsReassembled() throws Exception {
        // Set before the query so the server answers with its splitBzip2 behaviour; the test
        // passes only if the map name is still read.
        server.splitBzip2 = true;
        ServerListItem item = queryRow("Counter-Strike: Global Offensive", server.port("a2s"));
        assertEquals("Arena", item.node.findDescendant("map_name").getValue());
    }

    @Test
    public void bf3() throws Exception {
        // Set before the query so the server answers with its splitTcp behaviour.
        server.splitTcp = true;
        ServerListItem item = queryRow("Battlefield 3", server.port("bf3"));
        assertEquals(ALL, players(item));
        // findDescendant searches the whole tree, so the country code is found wherever it is
        // nested.
        assertEquals("NL", item.node.findDescendant("country_code").getValue());
    }

    @Test
    public void bf4() throws Exception {
        assertEquals(ALL, players(queryRow("Battlefield 4", server.port("bf4"))));
    }

    @Test
    public void gamespy() throws Exception {
        assertEquals(ALL, players(queryRow("Unreal Tournament", server.port("gamespy"))));
    }

    @Test
    public void gamespy2() throws Exception {
        ServerListItem item = queryRow("Battlefield Vietnam", server.port("gamespy2"));
        assertEquals(ALL, players(item));
        // Index 1 is Bob, whose 7 frags were passed at start.
        assertEquals("7", item.node.findChild("players").getChildren().get(1).findChild("frags").getValue());
    }

    @Test
    public void gamespy3() throws Exception {
        assertEquals(ALL, players(queryRow("Battlefield 2", server.port("gamespy3"))));
    }

    @Test
    public void gamespy3WithoutChallenge() throws Exception {
        assertEquals(ALL, players(queryRow("Arma 2", server.port("gs3nochallenge"))));
    }

    @Test
    public void minecraftQuery() throws Exception {
        List<String> names = players(queryRow("Minecraft", server.port("minecraft-query")));
        // Sorted before comparing, so the arrival order of names is not checked for this protocol.
        Collections.sort(names);
        assertEquals(ALL, names);
    }

    @Test
    public void samp() throws Exception {
        ServerListItem item = queryRow("San Andreas Multiplayer", server.port("samp"));
        assertEquals(ALL, players(item));
        assertEquals("Arena", item.node.findChild("rules").findChild("mapname").getValue());
    }

    @Test
    public void ase() throws Exception {
        ServerListItem item = queryRow("Multi Theft Auto", server.port("ase"));
        assertEquals(ALL, players(item));
        assertEquals("sunny", item.node.findChild("rules").findChild("weather").getValue());
    }

    @Test
    public void tappedRowOpensDetailsWithInfoRulesAndPlayers() throws Exception {
        queryRow("Multi Theft Auto", server.port("ase"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_servers);
        // Tapping the first row has to start ServerInfoActivity; its intent is then used to build
        // a real instance of that activity.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        ServerInfoActivity info = Robolectric.buildActivity(ServerInfoActivity.class, details).setup().get();

        assertEquals("Row", info.getTitle().toString());
        RecyclerView blocks = (RecyclerView) info.findViewById(R.id.recycler_server_info);
        // Three blocks, one for each child of the result node: info, rules and players.
        assertEquals(3, blocks.getAdapter().getItemCount());
        GridView grid = (GridView) Screens.item(blocks, 0);
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            cells.add((String) grid.getAdapter().getItem(i));
        }
        // The info grid lays keys and values out one after the other, so each value sits in the
        // cell right after its key.
        assertEquals(cells.indexOf("server_name") + 1, cells.indexOf("Stand-in Arena"));
        TableLayout rules = (TableLayout) Screens.item(blocks, 1);
        // Row 0 of each table is not data (the players table's row 0 names its columns), so the
        // first rule is row 1 and Bob, the second player, is row 2.
        assertEquals(Arrays.asList("weather", "sunny"), cells(rules, 1));
        TableLayout players = (TableLayout) Screens.item(blocks, 2);
        assertEquals(Arrays.asList("players", "team", "score", "ping"), cells(players, 0));
        assertEquals(Arrays.asList("Bob", "Team 1", "7", "50"), cells(players, 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsShowEveryRowOfAWrappedValueAndRebindTheirTables() {
        QueryResultNode block = new QueryResultNode("info", "");
        // The repeated text is long enough to wrap across several lines in a grid cell.
        block.getChildren().add(new QueryResultNode("server_name", "A name long enough to wrap ".repeat(8)));
        block.getChildren().add(new QueryResultNode("map_name", "Arena"));
        QueryResultNode query = new QueryResultNode("query", "");
        query.getChildren().add(block);
        Intent details = new Intent(activity, ServerInfoActivity.class).putExtra("info", query);
        // visible() attaches the window, so the grid is laid out and builds its child views.
        ServerInfoActivity info = Robolectric.buildActivity(ServerInfoActivity.class, details).setup().visible().get();
        GridView grid = (GridView) ((RecyclerView) info.findViewById(R.id.recycler_server_info)).getChildAt(0);
        assertEquals(6, grid.getChildCount());

        // A real RecyclerView binds a holder again; its table keeps one row per rule.
        ServerInfoAdapter adapter = new ServerInfoAdapter();
        QueryTypeSelector rules = new QueryTypeSelector();
        rules.node = new QueryResultNode("rules", "");
        rules.node.getChildren().add(new QueryResultNode("weather", "sunny"));
        adapter.addItem(rules);
        // The grid serves only as the parent for inflating the holder.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        // A second bind on the same holder has to leave 2 rows for the single rule rather than add
        // more.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(2, ((TableLayout) holder.itemView).getChildCount());
    }

    private static List<String> cells(TableLayout table, int row) {
        List<String> texts = new ArrayList<String>();
        // Each row is cast to a TableRow and each cell to a TextView, so a cell of any other type
        // fails the cast.
        ViewGroup cells = (TableRow) table.getChildAt(row);
        for (int i = 0; i < cells.getChildCount(); i++) {
            texts.add(((TextView) cells.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** A UDP peer on 127.0.0.1 answering each datagram with what the function gives (null: nothing). */
    private int fakeServer(Function<byte[], byte[]> answer) throws IOException {
        // Port 0 lets the system choose a free loopback port, and that port is returned.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Kept in the field so that tearDown, or a test, closes it, which also ends the thread
        // below.
        fake = socket;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    // Datagrams longer than 2048 bytes are cut off; only the received length is
                    // passed to the function.
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(packet);
                    byte[] reply = answer.apply(Arrays.copyOf(packet.getData(), packet.getLength()));
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread, so one still blocked in receive cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    private static void assertQueryFails(String protocol, int port) {
        QueryProtocol query = ServerHelper.createQueryProtocol(protocol, "127.0.0.1", port);
        // Passes only when query throws IOException; a normal return reaches fail, and any other
        // exception propagates and fails the test as well.
        try {
            query.query();
            fail(protocol + " answered");
        } catch (IOException expected) {
        }
    }

    @Test
    public void unansweredQueriesTimeOutWithIoException() throws Exception {
        int silent = fakeServer(request -> null);
        assertQueryFails("A2SProtocol", silent);
        assertQueryFails("MinecraftQueryProtocol", silent);
        assertQueryFails("ASEProtocol", silent);
        assertQueryFails("Gamespy3Protocol", silent);
        // Counted just before the SAMP query, so any socket it leaves open changes the count.
        int sockets = openSockets();
        assertQueryFails("SAMPQueryProtocol", silent);
        assertEquals("socket left open", sockets, openSockets());
    }

    private static int openSockets() throws IOException {
        int sockets = 0;
        // Lists this process's descriptors under Linux's /proc/self/fd and counts those whose link
        // target starts with "socket:"; this only works where /proc exists.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    sockets += Files.readSymbolicLink(fd).toString().startsWith("socket:") ? 1 : 0;
                } catch (IOException closed) {
                }
            }
        }
        return sockets;
    }

    @Test
    public void malformedOrTruncatedAnswersFailOrKeepWhatWasRead() throws Exception {
        assertQueryFails("ASEProtocol", fakeServer(request -> "EYE2".getBytes()));
        // Each fake is closed before the next one is made, because the field keeps only the latest
        // socket for tearDown.
        fake.close();
        assertQueryFails("ASEProtocol", fakeServer(request -> new byte[] {'E', 'Y', 'E', '1', 4, 'm', 't'}));
        fake.close();
        assertQueryFails("GamespyProtocol", fakeServer(request -> "\\hostname\\x\\final\\".getBytes()));
        fake.close();
        // Gamespy 3: an answer without a player section lists no players.
        QueryProtocol gamespy3 = ServerHelper.createQueryProtocol("GS3NoChallengeProtocol", "127.0.0.1",
                fakeServer(request -> "\0abcdhostname\0x\0numplayers\0".concat("0\0maxplayers\0").concat("8\0\0").getBytes()));
        // numplayers 0 and maxplayers 8 turn into the detail "0/8".
        assertEquals("0/8", gamespy3.query().detail);
        assertEquals(0, gamespy3.getPlayerNames().length);
        fake.close();

        // A2S: a player list cut in the middle of its second player keeps the first.
        int a2s = fakeServer(request -> {
            // The reply depends on the request's bytes at index 4 and 5; only the last answer
            // carries players.
            if (request[4] == 0x54) {
                return concat(new byte[] {-1, -1, -1, -1, 'I', 17}, "x\0map\0f\0g\0".getBytes(), new byte[] {0, 0, 2, 8});
            }
            if (request[5] == -1) {
                return new byte[] {-1, -1, -1, -1, 0x41, 1, 2, 3, 4};
            }
            // The player answer ends right after "Bo", in the middle of the second entry.
            return concat(new byte[] {-1, -1, -1, -1, 'D', 2, 0}, "Alice\0".getBytes(), new byte[8], new byte[] {1}, "Bo".getBytes());
        });
        QueryProtocol query = ServerHelper.createQueryProtocol("A2SProtocol", "127.0.0.1", a2s);
        ServerListItem item = query.query();
        // 2/8 comes from the info answer, while the names come from the truncated player answer.
        assertEquals("2/8", item.detail);
        // The truncated second name is kept as it was read, "Bo", alongside the complete first
        // one.
        assertEquals(Arrays.asList("Alice", "Bo"), Arrays.asList(query.getPlayerNames()));
    }

    private static byte[] concat(byte[]... parts) {
        return Logger.concat(parts);
    }
}
