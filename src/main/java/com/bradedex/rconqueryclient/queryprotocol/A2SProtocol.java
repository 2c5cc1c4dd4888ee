/*
 * Queries a game server over UDP in the Source engine query format. queryInfo sends an info
 * request and parseInfo reads the name, map and player counts. queryPlayers then obtains a
 * challenge value, resends with it, and parsePlayers builds the player list. sendAndReceive opens
 * a fresh socket for each request, records the first reply's round trip as ping, and gathers reply
 * packets until an unsplit header or a timeout; reassemble then joins them. Call query before
 * getPlayerNames, which returns the names stored by parsePlayers.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class A2SProtocol extends QueryProtocol {
	private String serverName;
	private int playerCount, maxPlayers;
	/**
	 * Stays -1 until a reply arrives. Each request overwrites it, so after query it holds the
	 * round trip of the last players request.
	 */
	private int ping = -1;
	private String[] players;
	
	/**
	 * Selects the older split header, which has only the packet index and lacks the total and size
	 * fields in front of it.
	 */
	private boolean useLegacyFormat = false;

	private String host;
	private int port;
	
	public void setUseLegacyFormat(boolean useLegacyFormat) {
		this.useLegacyFormat = useLegacyFormat;
	}
	
	public A2SProtocol(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	@Override
	public ServerListItem query() throws IOException {
		// Info runs first because parseInfo fills serverName and the counts read below. An
		// IOException from either request aborts the whole query.
		QueryResultNode parentNode = new QueryResultNode("query", "");
	
		parentNode.getChildren().add(queryInfo());
		parentNode.getChildren().add(queryPlayers());		
				
		ServerListItem serverInfo = new ServerListItem();
	
		serverInfo.detail = playerCount + "/" + maxPlayers;
		serverInfo.subtitle = serverName;
		serverInfo.ping = ping;
		serverInfo.node = parentNode;
		
		this.queryResult = serverInfo;
		this.resultNode = parentNode;
		
		return serverInfo;
	}
	
	@Override
	public String[] getPlayerNames() {
		return this.players;
	}
	
	private byte[] sendAndReceive(byte[] data) throws IOException {
		// Each receive takes up to 5600 bytes; a longer datagram is cut to this size.
		byte[] inData = new byte[5600];
		byte[] outData = data;
		
		InetAddress address = InetAddress.getByName(this.host);
		DatagramPacket outPacket = new DatagramPacket(outData, outData.length, address, this.port);
		
		DatagramSocket s = new DatagramSocket();
		try {
			// Each receive call waits 2.5 s, so a silent server fails after one wait, and
			// collecting split pieces ends 2.5 s after the last one arrived.
			s.setSoTimeout(2500);
		
			s.send(outPacket);
		
			boolean finished = false;
			long timeStart = System.currentTimeMillis();
			long timeEnd = 0;
			ArrayList<byte[]> packets = new ArrayList<byte[]>();
		
			while(!finished) {
				try {
					DatagramPacket inPacket = new DatagramPacket(inData, inData.length);
					s.receive(inPacket);
				
					if (timeEnd == 0) {
						timeEnd = System.currentTimeMillis();
						this.ping = (int) (timeEnd - timeStart);
					}
				
					packets.add(Arrays.copyOfRange(inData, 0, inPacket.getLength()));
				
					ByteBuffer buff = ByteBuffer.wrap(inData);
				
					// An int of -1 (four 0xFF bytes) at the start ends collection at once. Any
					// other header keeps reading until a timeout, so a split reply always ends
					// with one 2.5 s wait.
					if (buff.getInt() == -1) {
						finished = true;
					}
				
					inData = new byte[5600];
				} catch (SocketTimeoutException e) {
					if (packets.size() > 0) {
						// if we've already received some packets, a
						// timeout might mean that we just didn't get
						// all the packets, so just ignore it.
						finished = true;
						continue;
					}
				
					Logger.log("A2SProtocol", "SocketTimeoutException");
					throw new IOException();
				}
			}
		
			byte[][] pa = new byte[packets.size()][];
			return reassemble(packets.toArray(pa));
		} finally {
			s.close();
		}
	}
	
	/**
	 * Reassembles a multi-packet response.
	 */
	private byte[] reassemble(byte[][] packets) throws IOException {
		// The first packet decides the mode: an unsplit one is returned alone, even if more
		// packets were collected. packets is never empty here, because sendAndReceive throws when
		// nothing arrived.
		byte[] rval = null;
		
		if (ByteBuffer.wrap(packets[0]).getInt() == -1) {
			rval = packets[0];
		} else {
			byte packetsSorted[][] = new byte[packets.length][];
			
			for (int i = 0; i < packets.length; i++) {
				ByteBuffer buffer = ByteBuffer.wrap(packets[i]);
				
				buffer.getInt();
				// The split id is read big-endian. When Logger.highBit returns 1 for it, the bzip2
				// layout below is parsed.
				int id = buffer.getInt();
				
				if (Logger.highBit(id) == 1) {
					// Layout: one skipped byte, the piece index, the decompressed size and a
					// checksum, then the compressed data.
					buffer.get();
					byte packetIdx = buffer.get();
					int size = buffer.getInt();
					int crc = buffer.getInt();
					
					// A negative size, or an index outside the number of collected packets, drops
					// that piece and leaves its slot null.
					if (size < 0 || packetIdx < 0 || packetIdx >= packetsSorted.length) {
						Logger.log("A2SProtocol", "Ignoring malformed split packet");
						continue;
					}
					
					byte[] newPacket = new byte[size];
					
					byte[] packet = new byte[buffer.remaining()];
					buffer.get(packet);
					
					ByteArrayInputStream byteInputStream = new ByteArrayInputStream(packet);
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					
					int bytesRead;
					try {
						// With false, decompression stops after the first bzip2 stream instead of
						// reading concatenated streams.
						BZip2CompressorInputStream ci = new BZip2CompressorInputStream(byteInputStream, false);
						while((bytesRead = ci.read(newPacket)) != -1) {
							byteOutputStream.write(newPacket, 0, bytesRead);
						}
						
						ci.close();
						byteOutputStream.close();
						byteInputStream.close();
					} catch (IOException e) {
						// A piece that can't be decompressed fails the query
						e.printStackTrace();
						throw e;
					}
					
					// Decompression may take several reads, each into newPacket
					packetsSorted[packetIdx] = byteOutputStream.toByteArray();
				} else {
					byte total;
					byte packetId;
					
					// In the legacy header only the index byte comes first. Otherwise a total
					// byte, the index and a short maximum size come first, and only the index
					// places the payload.
					if (this.useLegacyFormat) {
						packetId = buffer.get();
					} else {
						total = buffer.get();
						packetId = buffer.get();
						short maxSize = buffer.getShort();
					}
					
					if (packetId < 0 || packetId >= packetsSorted.length) {
						Logger.log("A2SProtocol", "Ignoring malformed split packet");
						continue;
					}
					
					byte[] newPacket = new byte[buffer.remaining()];
					buffer.get(newPacket);
					packetsSorted[packetId] = newPacket;
				}
			}
			
			// Pieces are joined in index order, not in arrival order.
			rval = Logger.concat(packetsSorted);
		}
		
		return rval;
	}

	// Query functions

	private byte[] trimHeader(byte[] data) {
		byte[] rval;
		
		// Null gives back four 0xFF bytes, the same value that queryPlayers first sends after
		// 0x55.
		if (data == null)
			return new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// An 8-byte reply yields the 3 bytes after the 5-byte header; any other length yields the
		// next 4 bytes. For example, a 9-byte reply FF FF FF FF 41 a b c d returns {a,b,c,d}.
		// Lengths under 9 other than 8 throw BufferUnderflowException out of query.
		if (data.length == 8) {
			rval = new byte[3];
			buffer.getInt(); // header
			buffer.get(); // header
			rval[0] = buffer.get();
			rval[1] = buffer.get();
			rval[2] = buffer.get();
			
			// challenge workaround: 0x41 is replaced with 0x55
			if (rval[0] == (byte) 0x41) {
				rval[0] = (byte) 0x55;
			}
		} else {
			rval = new byte[4];
			buffer.getInt(); // header
			buffer.get(); // header
			rval[0] = buffer.get();
			rval[1] = buffer.get();
			rval[2] = buffer.get();
			rval[3] = buffer.get();
		}
		
		return rval;
	}
	
	private QueryResultNode queryInfo() throws IOException {
		// 25 bytes: the -1 header (4), the type byte (1) and the 19 ASCII bytes of the string.
		// That leaves the last byte 0, which ends the string.
		byte[] data = new byte[25];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		buffer.putInt(-1);
		buffer.put((byte) 0x54);
		buffer.put("Source Engine Query".getBytes());
		return parseInfo(sendAndReceive(data));
	}

	private QueryResultNode queryPlayers() throws IOException {
		// The first request carries four 0xFF bytes as its challenge; trimHeader extracts the
		// value in the server's reply so it can be sent back.
		byte[] data = trimHeader(sendAndReceive(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}));
		byte[] packet = new byte[5 + data.length];
		
		ByteBuffer buffer = ByteBuffer.wrap(packet);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		buffer.putInt(-1);
		buffer.put((byte) 0x55);
		buffer.put(data);
		
		byte[] result = sendAndReceive(packet);
		
		int iterations = 0;
		
		// While the reply's type byte is still 0x41, it is answered again with its new value, at
		// most 3 more times; the last reply then goes to parsePlayers. The length check guards the
		// read of result[4].
		while(result.length > 5 && result[4] == (byte) 0x41 && iterations < 3) {
			byte[] data2 = trimHeader(result);
			byte[] packet2 = new byte[5 + data2.length];
			
			ByteBuffer buffer2 = ByteBuffer.wrap(packet2);
			buffer2.order(ByteOrder.LITTLE_ENDIAN);
			
			buffer2.putInt(-1);
			buffer2.put((byte) 0x55);
			buffer2.put(data2);
			result = sendAndReceive(packet2);
			
			iterations++;
		}
		
		return parsePlayers(result);
	}
	
	private QueryResultNode parseInfo(byte[] data) {
		QueryResultNode parentNode = new QueryResultNode("info", "");
		
		String map = "";
		int playerCount = 0, playerMax = 0;
		
		// Null returns an empty info node and leaves serverName and the counts untouched.
		if (data == null)
			return parentNode;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.getInt(); // int packet
		byte responseHeader = buffer.get();
		
		String name = "";
		
		// The type byte 'm' or 'I' selects the layout. Any other byte leaves the name and map
		// empty and the counts zero, and these still overwrite the fields.
		if (responseHeader == 'm') {
			String ip = Logger.readCString(buffer, "UTF-8");
			name = Logger.readCString(buffer, "UTF-8");
			name = name.trim();
			map = Logger.readCString(buffer, "UTF-8");
			String folder = Logger.readCString(buffer, "UTF-8");
			String gameName = Logger.readCString(buffer, "UTF-8");
			
			// & 0xff reads the count as unsigned, so the byte 0xC8 gives 200, not -56.
			playerCount = buffer.get() & 0xff;
			playerMax = buffer.get() & 0xff;
			
			parentNode.getChildren().add(new QueryResultNode("address", ip));
			parentNode.getChildren().add(new QueryResultNode("folder", folder));
			parentNode.getChildren().add(new QueryResultNode("game_name", gameName));
		} else if (responseHeader == 'I') {
			buffer.get();
			name = Logger.readCString(buffer, "UTF-8");
			name = name.trim();
			map = Logger.readCString(buffer, "UTF-8");
			String folder = Logger.readCString(buffer, "UTF-8");
			String gameName = Logger.readCString(buffer, "UTF-8");;
			
			short steamId = buffer.getShort();
			playerCount = buffer.get() & 0xff;
			playerMax = buffer.get() & 0xff;

			parentNode.getChildren().add(new QueryResultNode("folder", folder));
			parentNode.getChildren().add(new QueryResultNode("game_name", gameName));
			parentNode.getChildren().add(new QueryResultNode("steam_id", Short.toString(steamId)));
		}
		
		this.serverName = name;
		this.playerCount = playerCount;
		this.maxPlayers = playerMax;
		
		parentNode.getChildren().add(new QueryResultNode("server_name", name));
		parentNode.getChildren().add(new QueryResultNode("player_count", Integer.toString(playerCount)));
		parentNode.getChildren().add(new QueryResultNode("player_max", Integer.toString(playerMax)));
		parentNode.getChildren().add(new QueryResultNode("map_name", map));
		
		return parentNode;
	}

	private QueryResultNode parsePlayers(byte[] data) {
		QueryResultNode node = new QueryResultNode("players", "");
		
		// Under 6 bytes there is no count byte, so an empty node is returned and players keeps its
		// previous value, which is null before the first parse.
		if (data == null || data.length < 6)
			return node;

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		int frags;
		String playerName;
		float duration;
		ArrayList<String> playerList = new ArrayList<String>();
		
		buffer.getInt(); // int packet
		buffer.get();
		
		// The unsigned count byte bounds the loop, together with the remaining data, so a count
		// larger than the entries present stops when the buffer runs out.
		frags = buffer.get() & 0xff;
		int i = 0;
		
		while (buffer.hasRemaining() && i++ < frags) {
			// A truncated response ends the player list.
			byte index = 0;
			playerName = "";
			int score = 0;
			
			try {
				index = buffer.get();
				playerName = Logger.readCString(buffer, "UTF-8"); 
				score = buffer.getInt();
				duration = buffer.getFloat();
			} catch (BufferUnderflowException e) {
				e.printStackTrace();
				if (playerName.length() != 0) {
					playerList.add(playerName);
					
					QueryResultNode playerNode = new QueryResultNode("name", playerName);
					playerNode.getChildren().add(new QueryResultNode("index", "-1"));
					playerNode.getChildren().add(new QueryResultNode("frags", "0"));
					playerNode.getChildren().add(new QueryResultNode("duration", ""));
					node.getChildren().add(playerNode);
				}
				
				break;
			}
			
			// Empty names are left out of the names array but still get a node.
			if (playerName.length() != 0)
				playerList.add(playerName);
			
			QueryResultNode playerNode = new QueryResultNode("name", playerName);
			playerNode.getChildren().add(new QueryResultNode("index", Byte.toString(index)));
			playerNode.getChildren().add(new QueryResultNode("frags", Integer.toString(score)));
			playerNode.getChildren().add(new QueryResultNode("duration", Logger.formatDuration((int) duration)));
			node.getChildren().add(playerNode);
		}

		// Replaced on each parse, so getPlayerNames reflects the latest reply.
		this.players = new String[playerList.size()];
		this.players = playerList.toArray(this.players);
		
		return node;
	}
}
