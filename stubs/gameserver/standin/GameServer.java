// Stand-in game server: not a real game, a small program that serves on 127.0.0.1 each query and
// RCON protocol that the app speaks, computing every answer from one game state (server name,
// map, game type, max players, players with scores, RCON password) given on its command line.
// README.md says how to start it on its own; the tests start it with start(..).
package standin;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class GameServer implements AutoCloseable {
    public static final String[] PROTOCOLS = {"a2s", "goldsrc", "bf3", "bf4", "gamespy", "gamespy2", "gamespy3",
            "gs3nochallenge", "minecraft-query", "samp", "ase", "source-rcon", "minecraft-rcon", "ark-rcon", "battleye"};
    private static final String[] TCP = {"bf3", "bf4", "source-rcon", "minecraft-rcon", "ark-rcon"};

    /** One player of the game state. */
    public static class Player {
        public final int id;
        public final String name;
        public final int score;

        Player(int id, String name, int score) {
            this.id = id;
            this.name = name;
            this.score = score;
        }

        String steamId() {
            return String.valueOf(76561198000000000L + id);
        }
    }

    public String name = "Stand-in Server";
    public String map = "de_dust2";
    public String gameType = "Deathmatch";
    public int maxPlayers = 16;
    public String password = "secret";
    public boolean splitBzip2;
    public boolean splitTcp;
    public final List<Player> players = new ArrayList<Player>();

    private final Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
    private final List<AutoCloseable> sockets = java.util.Collections.synchronizedList(new ArrayList<AutoCloseable>());
    /**
     * A single fixed challenge serves every client and never changes, whereas real servers hand
     * out challenges that vary by client and over time. The A2S player query, Gamespy 3 and the
     * Minecraft query all check against this one number.
     */
    private final int challenge = 0x1234567;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private volatile boolean closed;

    /**
     * Arguments: --name, --map, --gametype, --max, --password, --player NAME:SCORE (repeatable),
     * --split-bzip2 (A2S info answers as bzip2-compressed split packets), --split-tcp (each TCP
     * answer in two pieces 200 ms apart, the first of two bytes), and --PROTOCOL PORT for
     * each protocol of PROTOCOLS to serve (port 0 takes a free one).
     */
    public static GameServer start(String... args) throws IOException {
        GameServer server = new GameServer();
        for (int i = 0; i < args.length; i++) {
            String option = args[i].substring(2);
            if (option.equals("split-bzip2")) {
                server.splitBzip2 = true;
                continue;
            }
            if (option.equals("split-tcp")) {
                server.splitTcp = true;
                continue;
            }
            String value = args[++i];
            switch (option) {
                case "name": server.name = value; break;
                case "map": server.map = value; break;
                case "gametype": server.gameType = value; break;
                case "max": server.maxPlayers = Integer.parseInt(value); break;
                case "password": server.password = value; break;
                case "player":
                    String[] player = value.split(":");
                    server.players.add(new Player(server.players.size() + 1, player[0], Integer.parseInt(player[1])));
                    break;
                default:
                    if (!Arrays.asList(PROTOCOLS).contains(option)) {
                        throw new IllegalArgumentException("Unknown option --" + option);
                    }
                    server.ports.put(option, Integer.parseInt(value));
            }
        }
        for (Map.Entry<String, Integer> entry : new ArrayList<Map.Entry<String, Integer>>(server.ports.entrySet())) {
            server.serve(entry.getKey(), entry.getValue());
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = start(args);
        for (Map.Entry<String, Integer> entry : server.ports.entrySet()) {
            System.out.println(entry.getKey() + " 127.0.0.1:" + entry.getValue());
        }
        Thread.currentThread().join();
    }

    /** The port a protocol is served on. */
    public int port(String protocol) {
        return ports.get(protocol);
    }

    public synchronized List<String> playerNames() {
        List<String> names = new ArrayList<String>();
        for (Player player : players) {
            names.add(player.name);
        }
        return names;
    }

    @Override
    public void close() throws Exception {
        closed = true;
        synchronized (sockets) {
            for (AutoCloseable socket : sockets) {
                socket.close();
            }
        }
    }

    private void serve(final String protocol, int port) throws IOException {
        if (Arrays.asList(TCP).contains(protocol)) {
            final ServerSocket server = new ServerSocket(port, 50, loopback);
            sockets.add(server);
            ports.put(protocol, server.getLocalPort());
            daemon(() -> {
                while (!closed) {
                    final Socket client = server.accept();
                    sockets.add(client);
                    daemon(() -> serveTcp(protocol, client));
                }
            });
        } else {
            final DatagramSocket socket = new DatagramSocket(port, loopback);
            sockets.add(socket);
            ports.put(protocol, socket.getLocalPort());
            daemon(() -> {
                Map<SocketAddress, Boolean> loggedIn = new java.util.HashMap<SocketAddress, Boolean>();
                while (!closed) {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(packet);
                    byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
                    for (byte[] answer : answerUdp(protocol, request, packet.getSocketAddress(), loggedIn)) {
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            });
        }
    }

    private interface Loop {
        void run() throws Exception;
    }

    private void daemon(final Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                if (!closed && !(e instanceof IOException)) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- UDP query protocols

    private List<byte[]> answerUdp(String protocol, byte[] request, SocketAddress from, Map<SocketAddress, Boolean> loggedIn) throws IOException {
        List<byte[]> answers = new ArrayList<byte[]>();
        byte[] answer = null;
        switch (protocol) {
            case "a2s":
            case "goldsrc":
                return answerA2S(protocol.equals("goldsrc"), request);
            case "gamespy":
                answer = answerGamespy(new String(request, StandardCharsets.ISO_8859_1));
                break;
            case "gamespy2":
                answer = answerGamespy2(request);
                break;
            case "gamespy3":
            case "minecraft-query":
            case "gs3nochallenge":
                answer = answerGamespy3(!protocol.equals("gs3nochallenge"), request);
                break;
            case "samp":
                answer = answerSamp(request);
                break;
            case "ase":
                answer = request.length == 1 && request[0] == 's' ? answerAse() : null;
                break;
            case "battleye":
                answer = answerBattlEye(request, from, loggedIn);
                break;
        }
        if (answer != null) {
            answers.add(answer);
        }
        return answers;
    }

    private static final byte[] A2S_INFO = concat(new byte[] {-1, -1, -1, -1, 0x54}, cString("Source Engine Query"));

    private List<byte[]> answerA2S(boolean goldSrc, byte[] request) throws IOException {
        List<byte[]> answers = new ArrayList<byte[]>();
        Packet out = new Packet().i32(-1);
        // The info query is answered at once, with no challenge round. Current Source servers
        // first reply with a challenge that the client must send back before they give the info.
        if (Arrays.equals(request, A2S_INFO)) {
            if (goldSrc) {
                out.u8('m').cstr("127.0.0.1:" + ports.get("goldsrc")).cstr(name).cstr(map).cstr("cstrike").cstr(gameType)
                        .u8(playerCount()).u8(maxPlayers).u8(47).u8('d').u8('l').u8(0).u8(0).u8(0);
            } else {
                out.u8('I').u8(17).cstr(name).cstr(map).cstr("csgo").cstr(gameType).i16(730)
                        .u8(playerCount()).u8(maxPlayers).u8(0).u8('d').u8('l').u8(0).u8(1).cstr("1.0.0.0");
            }
            if (splitBzip2) {
                return split(out.bytes());
            }
        } else if (request.length == 9 && ByteBuffer.wrap(request).getInt() == -1 && request[4] == 0x55) {
            if (ByteBuffer.wrap(request, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != challenge) {
                out.u8(0x41).i32(challenge);
            } else {
                out.u8(0x44).u8(playerCount());
                synchronized (this) {
                    for (Player player : players) {
                        // Each player's connection time is faked as 60 seconds times the player
                        // id, so player 3 reports 180.0. A real server reports how long each
                        // player has actually been connected.
                        out.u8(player.id).cstr(player.name).i32(player.score).f32(60f * player.id);
                    }
                }
            }
        } else {
            return answers;
        }
        answers.add(out.bytes());
        return answers;
    }

    /** Two split packets, each piece compressed on its own with its uncompressed size. */
    private List<byte[]> split(byte[] answer) throws IOException {
        List<byte[]> packets = new ArrayList<byte[]>();
        // With splitBzip2 set, every info answer is cut into exactly two halves whatever its size,
        // so a 41-byte answer becomes pieces of 20 and 21 bytes. Real servers split only answers
        // too large for one packet.
        int half = answer.length / 2;
        byte[][] pieces = {Arrays.copyOfRange(answer, 0, half), Arrays.copyOfRange(answer, half, answer.length)};
        for (int i = 0; i < pieces.length; i++) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(compressed)) {
                bzip2.write(pieces[i]);
            }
            CRC32 crc = new CRC32();
            crc.update(pieces[i]);
            ByteBuffer packet = ByteBuffer.allocate(18 + compressed.size());
            packet.putInt(-2).putInt(0x80).put((byte) pieces.length).put((byte) i)
                    .putInt(pieces[i].length).putInt((int) crc.getValue()).put(compressed.toByteArray());
            packets.add(packet.array());
        }
        return packets;
    }

    private byte[] answerGamespy(String request) {
        StringBuilder out = new StringBuilder();
        if (request.equals("\\info\\")) {
            out.append("\\hostname\\").append(name).append("\\mapname\\").append(map).append("\\gametype\\").append(gameType)
                    .append("\\numplayers\\").append(playerCount()).append("\\maxplayers\\").append(maxPlayers);
        } else if (request.equals("\\players\\")) {
            synchronized (this) {
                for (int i = 0; i < players.size(); i++) {
                    out.append("\\playername_").append(i).append('\\').append(players.get(i).name)
                            .append("\\frags_").append(i).append('\\').append(players.get(i).score);
                }
            }
        } else {
            return null;
        }
        return out.append("\\final\\\\queryid\\1.1").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] answerGamespy2(byte[] request) {
        if (request.length != 10 || (request[0] & 0xff) != 0xfe || (request[1] & 0xff) != 0xfd || request[2] != 0) {
            return null;
        }
        Packet out = new Packet().u8(0).raw(Arrays.copyOfRange(request, 3, 7));
        if (request[7] != 0) {
            serverKeys(out).u8(0);
        }
        if (request[8] != 0) {
            out.u8(playerCount()).cstr("player_").cstr("score_").cstr("ping_").cstr("team_").u8(0);
            synchronized (this) {
                for (Player player : players) {
                    // Ping is always "50" and the team comes only from the id's parity, so id 1
                    // gives team 2 and id 2 gives team 1. Neither value comes from a running game.
                    out.cstr(player.name).cstr(String.valueOf(player.score)).cstr("50").cstr(String.valueOf(player.id % 2 + 1));
                }
            }
        }
        return out.bytes();
    }

    private Packet serverKeys(Packet out) {
        return out.cstr("hostname").cstr(name).cstr("mapname").cstr(map).cstr("gametype").cstr(gameType)
                .cstr("numplayers").cstr(String.valueOf(playerCount())).cstr("maxplayers").cstr(String.valueOf(maxPlayers))
                .cstr("password").cstr("0");
    }

    private byte[] answerGamespy3(boolean useChallenge, byte[] request) {
        if (request.length < 7 || (request[0] & 0xff) != 0xfe || (request[1] & 0xff) != 0xfd) {
            return null;
        }
        byte[] session = Arrays.copyOfRange(request, 3, 7);
        if (request[2] == 0x09 && useChallenge) {
            return new Packet().u8(0x09).raw(session).cstr(String.valueOf(challenge)).bytes();
        }
        int expected = useChallenge ? 15 : 11;
        if (request[2] != 0x00 || request.length != expected
                || (useChallenge && ByteBuffer.wrap(request, 7, 4).getInt() != challenge)) {
            return null;
        }
        return fullStat(new Packet().u8(0).raw(session));
    }

    /** The full-status answer of Gamespy 3, which the Minecraft query speaks too. */
    private byte[] fullStat(Packet out) {
        // The full status carries only the hostname, map, game type, player counts and password
        // keys. A real Minecraft server's full status also has keys such as its version, plugins
        // and host port.
        serverKeys(out.cstr("splitnum").u8(0x80).u8(0)).u8(0).u8(1).cstr("player_").u8(0);
        for (String player : playerNames()) {
            out.cstr(player);
        }
        return out.u8(0).bytes();
    }

    private byte[] answerSamp(byte[] request) {
        if (request.length != 11 || !new String(request, 0, 4, StandardCharsets.ISO_8859_1).equals("SAMP")) {
            return null;
        }
        Packet out = new Packet().raw(request);
        switch (request[10]) {
            case 'i':
                return out.u8(0).i16(playerCount()).i16(maxPlayers).lstr(name).lstr(gameType).lstr("English").bytes();
            case 'c':
                out.i16(playerCount());
                synchronized (this) {
                    for (Player player : players) {
                        out.bstr(player.name).i32(player.score);
                    }
                }
                return out.bytes();
            case 'r':
                return out.i16(3).bstr("mapname").bstr(map).bstr("version").bstr("0.3.7").bstr("weather").bstr("10").bytes();
            default:
                return null;
        }
    }

    private byte[] answerAse() {
        Packet out = new Packet().raw("EYE1".getBytes(StandardCharsets.ISO_8859_1))
                .astr("mta").astr(String.valueOf(ports.get("ase"))).astr(name).astr(gameType).astr(map).astr("1.6").astr("0")
                .astr(String.valueOf(playerCount())).astr(String.valueOf(maxPlayers))
                .astr("weather").astr("sunny").astr("");
        synchronized (this) {
            for (Player player : players) {
                out.u8(1 | 2 | 8 | 16).astr(player.name).astr("Team " + (player.id % 2 + 1)).astr(String.valueOf(player.score)).astr("50");
            }
        }
        return out.bytes();
    }

    private synchronized int playerCount() {
        return players.size();
    }

    // ---------------------------------------------------------------- TCP: BF3/BF4 query and Source-style RCON

    private void serveTcp(String protocol, Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        if (protocol.equals("bf3") || protocol.equals("bf4")) {
            byte[] header = new byte[8];
            in.readFully(header);
            ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int sequence = head.getInt();
            byte[] body = new byte[head.getInt() - 8];
            in.readFully(body);
            // The Frostbite connection is closed after a single answer. Real servers keep it open
            // so that further commands can be sent on the same socket.
            send(out, answerFrostbite(sequence, body, protocol.equals("bf4") ? 10 : 9));
            out.flush();
            client.close();
            return;
        }
        boolean loggedIn = false;
        while (!closed) {
            byte[] sizeBytes = new byte[4];
            in.readFully(sizeBytes);
            int size = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] packet = new byte[size];
            in.readFully(packet);
            ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            int id = buffer.getInt();
            int type = buffer.getInt();
            String body = new String(packet, 8, Math.max(packet.length - 10, 0), StandardCharsets.UTF_8);
            if (type == 3) {
                loggedIn = body.equals(password);
                // A Source server sends an empty response first; the auth response's id -1 refuses.
                if (protocol.equals("source-rcon")) {
                    send(out, rconPacket(id, 0, ""));
                }
                send(out, rconPacket(loggedIn ? id : -1, 2, ""));
            } else if (loggedIn) {
                // Each command's output goes back in one response packet, however long it is. A
                // real Source server may spread a long answer over several response packets.
                send(out, rconPacket(id, 0, rconCommand(protocol, body)));
            }
            out.flush();
        }
    }

    /** Writes one TCP answer; with splitTcp its first two bytes go 200 ms ahead of the rest. */
    private void send(OutputStream out, byte[] answer) throws IOException {
        int first = splitTcp ? 2 : answer.length;
        out.write(answer, 0, first);
        out.flush();
        if (splitTcp) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(answer, first, answer.length - first);
    }

    private byte[] answerFrostbite(int sequence, byte[] body, int fields) {
        ByteBuffer request = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int count = request.getInt();
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            byte[] word = new byte[request.getInt()];
            request.get(word);
            request.get();
            words.add(new String(word, StandardCharsets.UTF_8));
        }
        List<String> answer = new ArrayList<String>();
        if (words.get(0).equals("serverInfo")) {
            answer.addAll(Arrays.asList("OK", name, String.valueOf(playerCount()), String.valueOf(maxPlayers), gameType, map,
                    "0", "1", "2", "0", "0", "0", "true", "true", "false", "false", "3600", "600", "127.0.0.1:25200", "",
                    "true", "EU", "ams", "NL"));
        } else if (words.get(0).equals("listPlayers")) {
            answer.addAll(Arrays.asList("OK", String.valueOf(fields), "name", "guid", "teamId", "squadId", "kills", "deaths", "score", "rank", "ping"));
            if (fields == 10) {
                answer.add("type");
            }
            synchronized (this) {
                answer.add(String.valueOf(players.size()));
                for (Player player : players) {
                    answer.addAll(Arrays.asList(player.name, "EA_" + player.id, String.valueOf(player.id % 2 + 1), "1",
                            String.valueOf(player.score), "0", String.valueOf(player.score * 100), "10", "50"));
                    if (fields == 10) {
                        answer.add("0");
                    }
                }
            }
        } else {
            answer.add("UnknownCommand");
        }
        Packet words2 = new Packet().i32(answer.size());
        for (String word : answer) {
            byte[] bytes = word.getBytes(StandardCharsets.UTF_8);
            words2.i32(bytes.length).raw(bytes).u8(0);
        }
        byte[] payload = words2.bytes();
        return new Packet().i32(sequence | 0x40000000).i32(payload.length + 8).raw(payload).bytes();
    }

    private static byte[] rconPacket(int id, int type, String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        return new Packet().i32(text.length + 10).i32(id).i32(type).raw(text).u8(0).u8(0).bytes();
    }

    /** Runs an RCON command on the game state; anything not known is echoed. */
    private synchronized String rconCommand(String protocol, String command) {
        String[] words = command.trim().split("\\s+", 2);
        String verb = words[0].toLowerCase();
        String argument = words.length > 1 ? words[1].trim() : "";
        switch (protocol + " " + verb) {
            case "source-rcon users": {
                StringBuilder out = new StringBuilder("<slot:userid:\"name\">\n");
                for (Player player : players) {
                    out.append(player.id).append(':').append(player.id + 100).append(":\"").append(player.name).append("\"\n");
                }
                return out.append(players.size()).append(" users\n").toString();
            }
            case "minecraft-rcon list":
                return "There are " + players.size() + "/" + maxPlayers + " players online:" + String.join(", ", playerNames());
            case "ark-rcon listplayers": {
                if (players.isEmpty()) {
                    return "No Players Connected";
                }
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < players.size(); i++) {
                    out.append(i).append(". ").append(players.get(i).name).append(", ").append(players.get(i).steamId()).append('\n');
                }
                return out.toString();
            }
            case "ark-rcon getchat":
                return "Server received, But no response!!";
            case "source-rcon kick":
            case "minecraft-rcon kick":
            case "minecraft-rcon ban":
                String target = argument.startsWith("\"") ? argument.substring(1, argument.indexOf('"', 1)) : argument.split(" ")[0];
                return remove(findPlayer(target, null)) ? "Kicked " + target : "No player " + target;
            case "ark-rcon kickplayer":
            case "ark-rcon banplayer":
                return remove(findPlayer(null, argument)) ? "Kicked " + argument : "No player " + argument;
            default:
                return command;
        }
    }

    private Player findPlayer(String name, String steamId) {
        for (Player player : players) {
            if (player.name.equals(name) || player.steamId().equals(steamId)) {
                return player;
            }
        }
        return null;
    }

    private boolean remove(Player player) {
        return player != null && players.remove(player);
    }

    // ---------------------------------------------------------------- BattlEye RCON (UDP)

    private byte[] answerBattlEye(byte[] request, SocketAddress from, Map<SocketAddress, Boolean> loggedIn) {
        if (request.length < 8 || request[0] != 'B' || request[1] != 'E' || (request[6] & 0xff) != 0xff) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(request, 6, request.length - 6);
        if (ByteBuffer.wrap(request, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != (int) crc.getValue()) {
            return null;
        }
        byte type = request[7];
        if (type == 0) {
            boolean ok = new String(request, 8, request.length - 8, StandardCharsets.UTF_8).equals(password);
            // A login is remembered for its address for as long as this server runs. A real
            // BattlEye server drops clients that stay silent too long and pushes server-message
            // packets of its own, which this code never sends.
            loggedIn.put(from, ok);
            return battlEyePacket(new byte[] {0, (byte) (ok ? 1 : 0)});
        }
        if (type != 1 || !Boolean.TRUE.equals(loggedIn.get(from))) {
            return null;
        }
        String command = new String(request, 9, request.length - 9, StandardCharsets.UTF_8);
        byte[] text = battlEyeCommand(command).getBytes(StandardCharsets.UTF_8);
        return battlEyePacket(concat(new byte[] {1, request[8]}, text));
    }

    private synchronized String battlEyeCommand(String command) {
        String[] words = command.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return "";
        }
        if (words[0].equalsIgnoreCase("players")) {
            StringBuilder out = new StringBuilder("Players on server:\n[#] [IP Address]:[Port] [Ping] [GUID] [Name]\n");
            out.append("--------------------------------------------------\n");
            for (Player player : players) {
                out.append(player.id).append(" 127.0.0.1:2304 50 ").append(String.format("%032x", player.id)).append("(OK) ").append(player.name).append('\n');
            }
            return out.append('(').append(players.size()).append(" players in total)").toString();
        }
        if ((words[0].equalsIgnoreCase("kick") || words[0].equalsIgnoreCase("ban")) && words.length > 1) {
            for (Player player : players) {
                if (String.valueOf(player.id).equals(words[1])) {
                    players.remove(player);
                    return "Player #" + player.id + " " + player.name + " kicked";
                }
            }
        }
        return command;
    }

    private static byte[] battlEyePacket(byte[] payload) {
        byte[] body = concat(new byte[] {(byte) 0xff}, payload);
        CRC32 crc = new CRC32();
        crc.update(body);
        return new Packet().u8('B').u8('E').i32((int) crc.getValue()).raw(body).bytes();
    }

    // ---------------------------------------------------------------- packet building

    private static byte[] cString(String text) {
        return concat(text.getBytes(StandardCharsets.UTF_8), new byte[] {0});
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Little-endian packet writer. */
    private static class Packet {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Packet u8(int value) {
            out.write(value);
            return this;
        }

        Packet i16(int value) {
            return u8(value).u8(value >> 8);
        }

        Packet i32(int value) {
            return i16(value).i16(value >> 16);
        }

        Packet f32(float value) {
            return i32(Float.floatToIntBits(value));
        }

        Packet raw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        /** NUL-terminated */
        Packet cstr(String text) {
            return raw(cString(text));
        }

        /** led by a 32-bit length */
        Packet lstr(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            return i32(bytes.length).raw(bytes);
        }

        /** led by a one-byte length */
        Packet bstr(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            return u8(bytes.length).raw(bytes);
        }

        /** led by a byte holding the length plus one (ASE) */
        Packet astr(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            return u8(bytes.length + 1).raw(bytes);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
