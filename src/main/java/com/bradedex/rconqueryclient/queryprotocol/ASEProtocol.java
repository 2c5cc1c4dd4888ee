/*
 * Performs one All-Seeing Eye query over UDP. query sends the request, waits up to 2 s for a
 * single reply datagram, and parses it into info, rules and players nodes wrapped in a
 * ServerListItem. readString decodes every length-prefixed field, and a wrong header or a
 * truncated reply surfaces as IOException. getPlayerNames returns the names from the last
 * successful query, or an empty array before one.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * All-Seeing Eye query: one "s" datagram, answered by "EYE1", the server strings, the rules up to
 * an empty key, then the players, each led by a byte flagging the fields that follow.
 */
public class ASEProtocol extends QueryProtocol {
	/**
	 * Order matters: the info strings are read in exactly this sequence, so player_count and
	 * player_max, used for the detail text, are the 8th and 9th strings.
	 */
	private static final String[] INFO_FIELDS = {"game", "port", "server_name", "game_type", "map_name", "version", "password", "player_count", "player_max"};
	/**
	 * Each index equals a flag bit, with bit 0 for name and bit 5 for time. For example, flags
	 * 0x09 (bits 0 and 3) give a name and a score child.
	 */
	private static final String[] PLAYER_FIELDS = {"name", "team", "skin", "score", "ping", "time"};

	private String host;
	private int port;
	private String[] playerNames = new String[0];
	
	public ASEProtocol(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	@Override
	public ServerListItem query() throws IOException {
		byte[] request = new byte[] {'s'};
		byte[] buffer = new byte[8192];
		DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
		DatagramSocket socket = new DatagramSocket();
		int ping;
		try {
			socket.setSoTimeout(2000);
			long timeStart = System.currentTimeMillis();
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(this.host), this.port));
			socket.receive(reply);
			// ping covers the send and one receive. A timeout throws SocketTimeoutException out of
			// query after the socket is closed.
			ping = (int) (System.currentTimeMillis() - timeStart);
		} finally {
			socket.close();
		}

		// Wrapping with the received length sets the limit, so reads past the reply raise
		// BufferUnderflowException instead of reading leftover zeros.
		ByteBuffer data = ByteBuffer.wrap(buffer, 0, reply.getLength());
		QueryResultNode info = new QueryResultNode("info", "");
		QueryResultNode rules = new QueryResultNode("rules", "");
		QueryResultNode players = new QueryResultNode("players", "");
		ArrayList<String> names = new ArrayList<String>();
		try {
			byte[] header = new byte[4];
			data.get(header);
			if (!new String(header).equals("EYE1")) {
				throw new IOException("Not an ASE reply");
			}
			for (String field : INFO_FIELDS) {
				info.getChildren().add(new QueryResultNode(field, readString(data)));
			}
			// Rules are key/value pairs, read until a key whose length byte is 0 or 1.
			for (String key = readString(data); !key.isEmpty(); key = readString(data)) {
				rules.getChildren().add(new QueryResultNode(key, readString(data)));
			}
			while (data.hasRemaining()) {
				int flags = data.get();
				String name = (flags & 1) != 0 ? readString(data) : "";
				QueryResultNode player = new QueryResultNode("name", name);
				for (int bit = 1; bit < PLAYER_FIELDS.length; bit++) {
					if ((flags & (1 << bit)) != 0) {
						player.getChildren().add(new QueryResultNode(PLAYER_FIELDS[bit], readString(data)));
					}
				}
				// A player without the name bit is still listed, with an empty name.
				names.add(name);
				players.getChildren().add(player);
			}
		} catch (BufferUnderflowException e) {
			// Rethrown as IOException, so a short reply fails the same way a network error does.
			throw new IOException("Truncated ASE reply");
		}
		this.playerNames = names.toArray(new String[names.size()]);

		QueryResultNode parentNode = new QueryResultNode("query", "");
		parentNode.getChildren().add(info);
		parentNode.getChildren().add(rules);
		parentNode.getChildren().add(players);

		ServerListItem result = new ServerListItem();
		result.detail = info.findChild("player_count").getValue() + "/" + info.findChild("player_max").getValue();
		result.subtitle = info.findChild("server_name").getValue();
		result.ping = ping;
		result.node = parentNode;
		this.queryResult = result;
		this.resultNode = parentNode;
		return result;
	}

	/**
	 * A string is led by one byte holding its length plus one.
	 */
	private static String readString(ByteBuffer data) {
		// For example, a length byte of 6 reads 5 bytes. A byte of 0 or 1 reads none, and Math.max
		// keeps 0 from turning into -1.
		byte[] text = new byte[Math.max((data.get() & 0xff) - 1, 0)];
		data.get(text);
		return new String(text);
	}
	
	@Override
	public String[] getPlayerNames() {
		return this.playerNames;
	}
}
