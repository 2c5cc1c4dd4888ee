/*
 * Queries a server over UDP by sending one request for info and players and reading one reply
 * datagram. That reply is turned into a string of NUL-separated fields. parseInfo pulls named
 * values out with one regex per key. parsePlayers builds a row regex from whichever column headers
 * appear and matches each player row. Both parsers store server name, counts and names in fields,
 * which query then copies into the ServerListItem, so the item can only be built after parsing.
 * getPlayerNames returns null until a query has parsed players.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles the Gamespy 2 protocol
 */
public class Gamespy2Protocol extends QueryProtocol 
{
	private String[] playerNames;
	/**
	 * sendQuery copies these four bytes into the request at offsets 3 to 6, right after the three
	 * header bytes.
	 */
	private byte[] magic = new byte[]{'P','I','N','G'};
	private String host;
	private int port;
	private String serverName = "";
	/**
	 * Stays -1 until a reply arrives, and is reset to -1 when the receive times out.
	 */
	private int ping = -1;
	private int maxPlayers;
	private int playerCount;
	
	
	/**
	 * Constructor
	 * @param host the host to query to
	 * @param port the port to query off of
	 */
	public Gamespy2Protocol(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	
	/**
	 * Actual query function that performs all the communication with the Gamespy 2 server
	 */
	@Override
	public ServerListItem query() throws IOException
	{
		QueryResultNode resultNode = new QueryResultNode("query", "");
		// Rules are not requested, so only info and player sections are parsed; a timeout throws
		// IOException here before any parsing.
		byte[] response = sendQuery(true, true, false);
		
		// Trimming the unused buffer also takes the terminator of the last field, so it is put back.
		String data = new String( Logger.trimTrailingZeros(response) ) + Logger.NUL_STRING;
		
		resultNode.getChildren().add( parseInfo(data) );
		resultNode.getChildren().add( parsePlayers(data) );
		
		ServerListItem item = new ServerListItem();
		item.detail = playerCount+"/"+maxPlayers;
		item.subtitle = this.serverName;
		item.iconRes = R.id.imgThumbnail;
		item.title = "Gamespy2 protocol";
		item.ping = ping;
		item.node = resultNode;
		
		this.queryResult = item;
		this.resultNode = resultNode;
		
		return item;
	}

	
	/**
	 * Actual mechanism for talking to the server
	 * @param info to send the flag for "info"
	 * @param players to send the flag for "player"
	 * @param rules to send the flag for "rules"
	 */
	public byte[] sendQuery(boolean info, boolean players, boolean rules) throws IOException
	{
	    
	    // Ten bytes: three header bytes, four magic bytes and three flags; with info and players
	    // true and rules false, the flags are ff ff 00.
	    byte[] data = new byte[10];
	    ByteBuffer bb = ByteBuffer.wrap(data);
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	 
	    bb.put((byte)0xfe); //-2
	    bb.put((byte)0xfd); //-3
	    bb.put((byte)0x00);
	    bb.put(this.magic);
	    
	    if (info == true)
	    	bb.put((byte)0xff);
	    else
	        bb.put((byte)0x00);

	    if (players == true)
	       	bb.put((byte)0xff);
	    else
	        bb.put((byte)0x00);

	    if (rules == true)
	        bb.put((byte)0xff);
	    else
	        bb.put((byte)0x00);
	 
	    // Only one datagram is read, and any part of it beyond 4096 bytes is dropped.
	    byte[] buf = new byte[4096];
	 
	    InetAddress address = InetAddress.getByName(this.host);
	 
	    DatagramPacket packet = new DatagramPacket(data, data.length, address, this.port);
	    DatagramPacket recPacket = new DatagramPacket(buf, buf.length);
	    DatagramSocket socket = new DatagramSocket();
	    socket.setSoTimeout(2000);
	    
	    socket.send(packet);
	    
	    // The clock starts after send, so ping covers only the wait for the reply.
	    long startTime = System.currentTimeMillis();
	    
	    try {
	    	socket.receive(recPacket);
	    	this.ping = (int)(System.currentTimeMillis() - startTime);
		} catch (SocketTimeoutException e) {
			socket.close();
			this.ping = -1;
			throw new IOException();
		}
	    
	    socket.close();
	    
	    // The whole buffer is returned, unused zero bytes included, which is why query trims them.
	    return buf;
	}	
	
	
	/**
	 * Parses server information from the response of the server
	 * @param data the response string
	 */
	private QueryResultNode parseInfo(String data)
	{
		QueryResultNode infoResult = new QueryResultNode("info", "");
		
		String[] infoFields = {"hostname", "mapname", "gametype", "numplayers", "maxplayers", "password"};
		String[] infoPairs = new String[infoFields.length];
		      
		for( int i = 0; i < infoFields.length; i++ )
		{
			// The value is everything lazily up to the next NUL; for example, "hostname\0My
			// Server\0mapname\0" yields "My Server". The while loop keeps the last match when a
			// key repeats.
			Pattern pattern = Pattern.compile("(" + infoFields[i] + Logger.NUL_STRING + ")(.*?)(" + Logger.NUL_STRING + ")");
			Matcher matcher = pattern.matcher(data);
			
			while( matcher.find() ) 
			{
			    infoPairs[i] = matcher.group(2);
			}
		}
	      
		// A missing or non-numeric count throws NumberFormatException, which is not caught and
		// propagates out of query.
		this.maxPlayers = Integer.parseInt(infoPairs[4]);
		this.playerCount = Integer.parseInt(infoPairs[3]);
		this.serverName = infoPairs[0];
		
		infoResult.getChildren().add( new QueryResultNode("hostname", infoPairs[0]) );
		infoResult.getChildren().add( new QueryResultNode("map_name", infoPairs[1]) );
		infoResult.getChildren().add( new QueryResultNode("game_type", infoPairs[2]) );
		infoResult.getChildren().add( new QueryResultNode("player_count", infoPairs[3]) );
		infoResult.getChildren().add( new QueryResultNode("player_max", infoPairs[4]) );
		infoResult.getChildren().add( new QueryResultNode("password_required", infoPairs[5]) );
		
		return infoResult;
	}
	
	
	/**
	 * Parses out the players portion of the response
	 * @param data the string response from the server
	 */
	private QueryResultNode parsePlayers(String data)
	{	
		QueryResultNode playerResult = new QueryResultNode("players", "");
		
		// Cuts the data to start at the player header; if "player_\0" is absent, indexOf gives -1
		// and substring throws.
		data = data.substring(data.indexOf("player_"+Logger.NUL_STRING));
		
		boolean hasPlayerFrags = (data.indexOf("score_"+Logger.NUL_STRING) != -1);
		boolean hasPlayerDeaths = (data.indexOf("deaths_"+Logger.NUL_STRING) != -1);
		boolean hasPlayerPing = (data.indexOf("ping_"+Logger.NUL_STRING) != -1);
		boolean hasPlayerTeam = (data.indexOf("team_"+Logger.NUL_STRING) != -1);
		boolean hasPlayerKills = (data.indexOf("kills_"+Logger.NUL_STRING) != -1);
		
		// There is one group per column, always in the order name, frags, deaths, ping, team,
		// kills; with only score_ and ping_ present, group 2 is frags and group 3 is ping.
		String playerRegex = "(.*?)"+Logger.NUL_STRING;
		if (hasPlayerFrags) playerRegex += "(.*?)"+Logger.NUL_STRING;
		if (hasPlayerDeaths) playerRegex += "(.*?)"+Logger.NUL_STRING;
		if (hasPlayerPing) playerRegex += "(.*?)"+Logger.NUL_STRING;
		if (hasPlayerTeam) playerRegex += "(.*?)"+Logger.NUL_STRING;
		if (hasPlayerKills) playerRegex += "(.*?)"+Logger.NUL_STRING;
		
		ArrayList<String> playerNames = new ArrayList<String>();		
		// The double NUL ends the header list, and adding 2 steps past both characters, so
		// matching starts at the first player's name.
		data = data.substring(data.indexOf(Logger.NUL_STRING+Logger.NUL_STRING) + 2);
		Pattern pattern = Pattern.compile(playerRegex);
		Matcher matcher = pattern.matcher(data);
		
		while( matcher.find())
		{
			// Starts at 2 because group 1 always holds the name.
			int fieldNum = 2;
			String player = matcher.group(1);
			QueryResultNode p = new QueryResultNode("name", player);
			
			if (hasPlayerFrags)
				p.getChildren().add(new QueryResultNode("frags", matcher.group(fieldNum++)));
			if (hasPlayerDeaths)
				p.getChildren().add(new QueryResultNode("deaths", matcher.group(fieldNum++)));
			if (hasPlayerPing)
				p.getChildren().add(new QueryResultNode("ping", matcher.group(fieldNum++)));
			if (hasPlayerTeam)
				p.getChildren().add(new QueryResultNode("team", matcher.group(fieldNum++)));
			if (hasPlayerKills)
				p.getChildren().add(new QueryResultNode("kills", matcher.group(fieldNum++)));
			
			playerResult.getChildren().add( p );
			playerNames.add( player );
		}
		
		// Replaced on every parse, so the names reflect only the latest reply.
		this.playerNames = playerNames.toArray(new String[playerNames.size()]);
		
		return playerResult;
	}
	
	
	@Override
	public String[] getPlayerNames()
	{
		return this.playerNames;
	}	
}
