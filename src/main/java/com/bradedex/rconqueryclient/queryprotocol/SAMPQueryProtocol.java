/*
 * Queries a server over UDP with a binary protocol. query sends an info ('i'), a players ('c') and
 * a rules ('r') request in that order, each through sendRequest, which builds an 11-byte header,
 * gathers every datagram until 500 ms pass with none and joins them in arrival order. The three
 * parse methods skip the first 11 bytes of the reply and read little-endian fields with a
 * ByteBuffer, using readString for length-prefixed text. parseInfo stores the host name and player
 * counts in fields that query copies into the ServerListItem.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of the SAMP querying protocol.
 * 
 * Check the documentation of the parse methods to see the return fields for
 * the various requests.
 * 
 */
public class SAMPQueryProtocol extends QueryProtocol {
	private String host;
	private int port;

	private int playerCount;
	private int maxPlayers;
	private String hostName;

	private String[] playerNames;

	/**
	 * Set by each sendRequest to the time until its first datagram, so after query it holds the
	 * timing of the rules request.
	 */
	private int ping = -1;

	public SAMPQueryProtocol(String host, int port) {
		super();
		this.host = host;
		this.port = port;
	}

	@Override
	public ServerListItem query() throws IOException {
		QueryResultNode q = new QueryResultNode("query", "");
		q.getChildren().add(this.parseInfo(this.sendRequest((byte) 'i')));
		q.getChildren().add(this.parsePlayers(this.sendRequest((byte) 'c')));
		// The rules request runs last, so its ping is the one reported.
		q.getChildren().add(this.parseRules(this.sendRequest((byte) 'r')));

		ServerListItem result = new ServerListItem();
		result.detail = String.valueOf(this.playerCount) + "/" + String.valueOf(this.maxPlayers);
		result.subtitle = this.hostName;
		result.ping = this.ping;
		result.node = q;
		this.queryResult = result;
		this.resultNode = q;
		return result;
	}

	@Override
	public String[] getPlayerNames() {
		return new String[0];
	}

	/**
	 * @param requestType
	 *            byte query request type
	 * @return byte[] merged response buffer
	 */
	private byte[] sendRequest(byte requestType) throws IOException {
		byte[] buffer = new byte[5600];
		InetAddress ia = InetAddress.getByName(this.host);

		// The header is 4 magic bytes, 4 address bytes, 2 port bytes and the request type, so the
		// host must resolve to a 4-byte IPv4 address to fit.
		byte[] messageBuffer = new byte[4 + 4 + 2 + 1];
		ByteBuffer bb = ByteBuffer.wrap(messageBuffer);
		bb.put((byte) 'S');
		bb.put((byte) 'A');
		bb.put((byte) 'M');
		bb.put((byte) 'P');
		bb.put(ia.getAddress());
		// The port goes low byte first: 7777 (0x1E61) is sent as 0x61 and then 0x1E.
		bb.put((byte) (this.port & 0xff));
		bb.put((byte) ((this.port >> 8) & 0xff));
		bb.put(requestType);

		DatagramPacket dgram = new DatagramPacket(messageBuffer, messageBuffer.length, ia, this.port);
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(500);
		socket.send(dgram);

		DatagramPacket recieveDgram = null;
		long timeStart = System.currentTimeMillis();
		long timeEnd = 0;

		ArrayList<byte[]> buffers = new ArrayList<>();
		boolean recv = true;

		// Reads until 500 ms pass without a datagram. A timeout before the first one closes the
		// socket and throws IOException, leaving ping at its earlier value.
		while (recv) {
			try {
				recieveDgram = new DatagramPacket(buffer, buffer.length);
				socket.receive(recieveDgram);
				if (timeEnd == 0) {
					timeEnd = System.currentTimeMillis();
					this.ping = (int) (timeEnd - timeStart);
				}
				// Copying exactly getLength bytes lets the same receive buffer be reused and keeps
				// its unused tail out of the result.
				buffers.add(Arrays.copyOfRange(buffer, 0, recieveDgram.getLength()));
			} catch (SocketTimeoutException e) {
				if (buffers.size() > 0) {
					recv = false;
				} else {
					Logger.log("SAMPQueryProtocol", "SocketTimeoutException");
					socket.close();
					throw new IOException();
				}
			}
		}

		socket.close();

		// Datagrams are joined in arrival order, with no reordering.
		buffer = this.mergePackets(buffers);

		return buffer;
	}

	private byte[] mergePackets(ArrayList<byte[]> array) {

		int totalLength = 0;

		for (int i = 0; i < array.size(); i++) {
			totalLength += array.get(i).length;
		}

		byte[] result = new byte[totalLength];
		ByteBuffer resultBuffer = ByteBuffer.wrap(result);
		resultBuffer.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < array.size(); i++) {
			resultBuffer.put(array.get(i));
		}

		return result;
	}

	private String readString(ByteBuffer buffer, int length) {
		// A negative length, or one past the remaining bytes, is rejected with
		// BufferUnderflowException before any allocation, so a corrupt length never creates an
		// oversized array.
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] strBuffer = new byte[length];
		buffer.get(strBuffer);

		return new String(strBuffer);
	}

	/**
	 * Returns the following fields: <br />
	 * ServerName, LanguageString, GamemodeString, Server Password (byte value
	 * as string), Current Players (int), Max Players (int)
	 * 
	 * @param buf
	 *            byte buffer
	 * @return QueryResultNode info
	 */
	private QueryResultNode parseInfo(byte[] buf) {
		QueryResultNode info = new QueryResultNode("info", "");
		byte isPasswordProtected;
		int playerCount;
		int playerMax;
		String serverName, gameMode, languageString;

		if (buf != null) {
			ByteBuffer buffer = ByteBuffer.wrap(buf);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) buffer).position(11);

			// Parsing starts after the first 11 bytes, the size of the request header. The
			// password flag is one byte and the counts are two-byte little-endian values: bytes
			// 0x05 0x01 give 5 | 1 << 8 = 261.
			isPasswordProtected = buffer.get();
			playerCount = (0x000000FF & buffer.get()) | (0x000000FF & buffer.get()) << 8;
			playerMax = (0x000000FF & buffer.get()) | (0x000000FF & buffer.get()) << 8;

			// Each string has a four-byte little-endian length before it. A bad length makes
			// readString throw BufferUnderflowException, which is not caught here and leaves query
			// as an unchecked exception.
			serverName = this.readString(buffer, buffer.getInt());
			gameMode = this.readString(buffer, buffer.getInt());
			languageString = this.readString(buffer, buffer.getInt());

			// These fields feed the detail and subtitle that query builds.
			this.hostName = serverName;
			this.playerCount = playerCount;
			this.maxPlayers = playerMax;

			info.getChildren().add(new QueryResultNode("server_name", serverName));
			info.getChildren().add(new QueryResultNode("password_protected", Byte.toString(isPasswordProtected)));
			info.getChildren().add(new QueryResultNode("player_count", Integer.toString(playerCount)));
			info.getChildren().add(new QueryResultNode("player_max", Integer.toString(playerMax)));
			info.getChildren().add(new QueryResultNode("game_mode", gameMode));
			info.getChildren().add(new QueryResultNode("language", languageString));
		}

		return info;
	}

	/**
	 * Returns the list of connected players and their score.
	 * 
	 * @param buf
	 *            byte buffer
	 * @return QueryResultNode players
	 */
	private QueryResultNode parsePlayers(byte[] buf) {
		QueryResultNode players = new QueryResultNode("players", "");

		if (buf != null) {
			ByteBuffer buffer = ByteBuffer.wrap(buf);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) buffer).position(11);

			// Player count is a little-endian 16-bit value
			int playerCount = (0x000000FF & buffer.get()) | (0x000000FF & buffer.get()) << 8;
			ArrayList<String> playerNamesList = new ArrayList<String>();

			try {
				// Loop though players
				for (int i = 0; i < playerCount; i++) {
					// Each player record is a one-byte name length, the name and then a four-byte
					// score.
					String name = this.readString(buffer, buffer.get());
					int score = buffer.getInt();
					playerNamesList.add(name);

					// Build player info tree
					QueryResultNode playerNode = new QueryResultNode("name", name);
					playerNode.getChildren().add(new QueryResultNode("score", Integer.toString(score)));

					// Add player node to playerlist
					players.getChildren().add(playerNode);
				}
			} catch (BufferUnderflowException ex) {
				// A truncated reply ends the loop early and keeps the players parsed so far.
				ex.printStackTrace();
			}

			// Set even when the loop stopped early, so it may hold fewer names than playerCount.
			this.playerNames = playerNamesList.toArray(new String[playerNamesList.size()]);
		}

		return players;
	}

	/**
	 * Returns the rules of the server. Every rule is represented by the node
	 * name, for instance "mapname" returns the current server map.
	 * 
	 * @param buf
	 *            byte buffer
	 * @return QueryResult rule values
	 */
	private QueryResultNode parseRules(byte[] buf) {
		QueryResultNode rules = new QueryResultNode("rules", "");

		if (buf != null) {
			ByteBuffer buffer = ByteBuffer.wrap(buf);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) buffer).position(11);

			// Rule count is a little-endian 16-bit value
			int ruleCount = (0x000000FF & buffer.get()) | (0x000000FF & buffer.get()) << 8;

			try {
				for (int i = 0; i < ruleCount; i++) {
					// Each rule is a one-byte name length and the name, then a one-byte value
					// length and the value; the node takes the rule name as its own name.
					String ruleName = this.readString(buffer, buffer.get());
					String ruleValue = this.readString(buffer, buffer.get());

					rules.getChildren().add(new QueryResultNode(ruleName, ruleValue));
				}
			} catch (BufferUnderflowException ex) {
				// As with players, an underflow keeps the rules read before it.
				ex.printStackTrace();
			}
		}

		return rules;
	}
}
