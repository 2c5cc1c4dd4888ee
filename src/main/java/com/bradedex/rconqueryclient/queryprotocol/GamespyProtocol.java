/*
 * Queries a server over UDP with the backslash-delimited text protocol. query sends an info
 * request and then a players request, each through sendRequest, which collects datagrams until one
 * second passes with none and merges them in queryid order. parseInfo splits the info reply into
 * key/value pairs and stores the player counts and host name in fields, which query then copies
 * into the ServerListItem along with the ping. parsePlayers extracts names into playerNames, which
 * getPlayerNames returns, so that getter only has data after a query.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.exceptions.InvalidDataException;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GamespyProtocol extends QueryProtocol {
	private int maxPlayers = 0;
	private int playerCount = 0;
	private String hostName = "";

	private String[] playerNames;
	private String host;
	private int port;

	/**
	 * Milliseconds from sending to the first reply of the latest request; -1 before any reply and
	 * after a request that got none.
	 */
	private int ping = -1;

	private static String logTag = "Gamespy1Protocol";

	public GamespyProtocol(String host, int port) {
		super();
		this.host = host;
		this.port = port;
	}

	@Override
	public ServerListItem query() throws IOException {
		QueryResultNode queryResult = new QueryResultNode("query", "");
		try {
			// The info request must run first because parseInfo fills playerCount, maxPlayers and
			// hostName, which the summary below reads.
			queryResult.getChildren().add(parseInfo(new String(sendRequest((byte) 0))));
			queryResult.getChildren().add(parsePlayers(new String(sendRequest((byte) 1))));
		} catch (InvalidDataException e) {
			// A missing or non-numeric count in the info reply reaches callers as a plain
			// IOException without the original cause.
			throw new IOException();
		}
		ServerListItem result = new ServerListItem();

		result.detail = String.valueOf(this.playerCount) + "/" + String.valueOf(this.maxPlayers);
		result.subtitle = hostName;
		// Holds the ping measured by the players request, since each sendRequest call overwrites
		// it.
		result.ping = this.ping;
		result.node = queryResult;
		this.queryResult = result;
		this.resultNode = queryResult;
		return result;
	}

	@Override
	public String[] getPlayerNames() {
		return playerNames;
	}

	private byte[] sendRequest(byte type) throws IOException {
		byte[] toSend;

		if (type == 0) {
			// \info\
			toSend = new byte[] { 0x5C, 0x69, 0x6E, 0x66, 0x6F, 0x5C };
		} else {
			// \players\
			toSend = new byte[] { 0x5C, 0x70, 0x6C, 0x61, 0x79, 0x65, 0x72, 0x73, 0x5C };
		}

		byte[] buffer = new byte[2048];
		InetAddress ia = InetAddress.getByName(this.host);
		DatagramPacket dgram = new DatagramPacket(toSend, toSend.length, ia, this.port);
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(1000);
		socket.send(dgram);
		DatagramPacket recieveDgram;
		ArrayList<byte[]> buffers = new ArrayList<>();
		boolean recv = true;
		long timeStart = System.currentTimeMillis();
		long timeEnd = 0;

		// Reads datagrams until one second passes with none, so every call lasts at least a second
		// after the last datagram. A timeout before any datagram closes the socket, resets ping to
		// -1 and throws.
		while (recv) {
			try {
				recieveDgram = new DatagramPacket(buffer, buffer.length);
				socket.receive(recieveDgram);
				if (timeEnd == 0) {
					timeEnd = System.currentTimeMillis();
					this.ping = (int) (timeEnd - timeStart);
				}
				buffers.add(Logger.trimTrailingZeros(buffer));
				// A new array for each receive keeps the next datagram from being written into the
				// array just handed to Logger.trimTrailingZeros.
				buffer = new byte[2048];
			} catch (SocketTimeoutException e) {
				if (buffers.size() > 0) {
					recv = false;
				} else {
					Logger.log(logTag, "SocketTimeoutException");
					socket.close();
					this.ping = -1;
					throw new IOException();
				}
			}
		}

		// Several datagrams are reordered by their queryid packet number; a single one is used as
		// is.
		if (buffers.size() > 1) {
			buffer = this.mergePackets(buffers.toArray(new byte[buffers.size()][]));
		} else if (buffers.size() == 1) {
			buffer = buffers.get(0);
		}

		socket.close();

		return buffer;
	}

	private QueryResultNode parseInfo(String buffer) throws InvalidDataException {
		QueryResultNode players = new QueryResultNode("info", "");

		String[] keys = { "hostname", "mapname", "gametype", "numplayers", "maxplayers" };
		String[] data = new String[keys.length];
		// The reply \hostname\Srv\numplayers\3 splits into "", "hostname", "Srv", "numplayers",
		// "3", so keys sit at odd indexes with each value right after; the bound length - 1 keeps
		// i + 1 in range.
		String[] infoStr = buffer.split("\\\\");

		for (int i = 1; i < infoStr.length - 1; i += 2) {
			for (int j = 0; j < keys.length; j++) {
				// Unknown keys are skipped, a repeated key keeps its last value, and a key never
				// seen leaves its slot null.
				if (keys[j].equals(infoStr[i])) {
					data[j] = infoStr[i + (i != infoStr.length ? 1 : 0)];
					break;
				}
			}
		}

		try {
			// Integer.parseInt rejects null as well as non-numeric text with
			// NumberFormatException, so an absent numplayers or maxplayers field also ends in
			// InvalidDataException.
			this.maxPlayers = Integer.parseInt(data[4]);
			this.playerCount = Integer.parseInt(data[3]);
			this.hostName = data[0];
		} catch (NumberFormatException err) {
			throw new InvalidDataException("NumberFormatException");
		}

		players.getChildren().add(new QueryResultNode("hostname", data[0]));
		players.getChildren().add(new QueryResultNode("map_name", data[1]));
		players.getChildren().add(new QueryResultNode("game_type", data[2]));
		players.getChildren().add(new QueryResultNode("player_count", data[3]));
		players.getChildren().add(new QueryResultNode("player_max", data[4]));

		return players;
	}

	private QueryResultNode parsePlayers(String buffer) {
		QueryResultNode players = new QueryResultNode("players", "");
		// Group 2 captures the text between a \playername_ key with up to three digits and the
		// next backslash.
		Pattern pattern = Pattern.compile("(\\\\playername_\\d{0,3}\\\\)(.*?)(\\\\)");
		String playersStr = buffer;

		Matcher matcher = pattern.matcher(playersStr);
		ArrayList<String> playersList = new ArrayList<>();
		String tmpPlayerName;

		while (matcher.find()) {
			tmpPlayerName = matcher.group(2);
			playersList.add(tmpPlayerName);
		}

		// Replaced on every call, so it reflects only the latest players reply.
		playerNames = playersList.toArray(new String[playersList.size()]);

		for (String name : playerNames) {
			QueryResultNode playerNode = new QueryResultNode("name", name);
			players.getChildren().add(playerNode);
		}

		return players;
	}

	/**
	 * Merges multiple packets together based on the id.
	 * 
	 * @param array
	 *            array of buffers to merge
	 * @return merged buffer
	 */
	private byte[] mergePackets(byte[][] array) {
		TreeMap<Integer, Integer> map = new TreeMap<>();
		byte[][] orderedArray = new byte[array.length][];
		int totalLength = 0;

		for (int i = 0; i < array.length; i++) {
			totalLength += array[i].length;
			String str = new String(array[i]);
			Logger.log(logTag, str);
			// The text after the first dot that follows the \queryid\ key is taken as the packet
			// number and must parse as an integer, or parseInt throws.
			int idStart = str.indexOf("\\queryid\\", 0) + 9;
			str = str.substring(idStart);
			int idEnd = str.indexOf('.');
			str = str.substring(idEnd + 1);
			map.put(Integer.parseInt(str), i);
		}

		// The TreeMap iterates in ascending packet number: for packets received with numbers 2
		// then 1, the map is {1=1, 2=0} and orderedArray becomes array[1], array[0].
		Iterator<?> it = map.entrySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<Integer, Integer> pairs = (Map.Entry<Integer, Integer>) it.next();
			int pos = pairs.getValue();
			orderedArray[i] = array[pos];
			i++;
		}

		// The length is the sum of all packets, so the concatenation fills result exactly.
		byte[] result = new byte[totalLength];
		ByteBuffer resultBuffer = ByteBuffer.wrap(result);

		for (i = 0; i < orderedArray.length; i++) {
			resultBuffer.put(orderedArray[i]);
		}

		return result;
	}
}
