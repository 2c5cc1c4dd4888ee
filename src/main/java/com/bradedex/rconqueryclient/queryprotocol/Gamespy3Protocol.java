package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.QueryResultNode;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *	This class is here to handle the Gamespy 3 protocol
 */
public class Gamespy3Protocol extends QueryProtocol
{
	private String[] playerNames;
	private String host;
	private int port;
	private boolean useChallenge = true;
	private String serverName = "";
	private int ping = -1;
	private int maxPlayers = 0;
	private int playerCount = 0;
	
	
	/**
	 * Constructor
	 * @param host the host to query to
	 * @param port the port to query off of
	 */
	public Gamespy3Protocol(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	
	/**
	 * Actual query function that performs all the communication with the Gamespy 3 server
	 */
	@Override
	public ServerListItem query() throws IOException
	{
		QueryResultNode resultNode = new QueryResultNode("query", "");
		byte[] response = sendQuery();
		
		String rstr = new String(response);
		rstr = new String(rstr);
		
		resultNode.getChildren().add( parseInfo(rstr) );
		resultNode.getChildren().add( parsePlayers(rstr) );
		
		ServerListItem item = new ServerListItem();
		item.detail = this.playerCount+"/"+maxPlayers;
		item.subtitle = this.serverName;
		item.ping = this.ping;
		item.node = resultNode;
		
		this.queryResult = item;
		this.resultNode = resultNode;
		
		return item;
	}

	
	/**
	 * If the server does not support challenges then this must be called with false
	 * @param val whether or not to use challenges
	 */
	public void setUseChallenge(boolean val)
	{
		this.useChallenge = val;
	}	
	
	
	/**
	 * Actual mechanism for talking to the server
	 */
	private byte[] sendQuery() throws IOException
	{
		int challenge = 0;
		int num = 0;
	
	    byte[] data = new byte[7];
	 
	    ByteBuffer bb = ByteBuffer.wrap(data);
	 
	    // Set up packet
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    bb.put((byte)0xfe); //-2
	    bb.put((byte)0xfd); //-3
	    bb.put((byte)0x09);
	    bb.put((byte)0x04);
	    bb.put((byte)0x05);
	    bb.put((byte)0x06);
	    bb.put((byte)0x07);
	 
	    InetAddress address = InetAddress.getByName(this.host);
	 
	    DatagramSocket udpSocket = new DatagramSocket();
	    // Create response storage byte array
	    byte[] resp;
	 
	    // Grab server challenge
	    if( this.useChallenge )
	    {
	    	resp = new byte[2048];
		    DatagramPacket packet = new DatagramPacket(data, data.length, address, this.port);
		    DatagramPacket recPacket = new DatagramPacket(resp, resp.length);
		 
		    udpSocket.setSoTimeout(2000);
		    udpSocket.send(packet);
		    
		    long startTime = System.currentTimeMillis();
		    
		    try {
		    	udpSocket.receive(recPacket);		    
			    this.ping = (int)(System.currentTimeMillis() - startTime);
			} catch (SocketTimeoutException e) {
				Logger.log("Gamespy3Protocol", "SocketTimeoutException");
				udpSocket.close();
		    	this.ping = -1;
				throw new IOException();
			}
		    
		    // Skip the 5-byte header before the challenge
		    byte[] chal = new byte[11];
		    int len = 0;
		    num = 5;
		    while (resp[num] != 0x00)
		        chal[len++] = resp[num++];
		 
		    challenge = Integer.parseInt(new String(chal).trim());
	    }
		 
	    // Send actual query now
	    
	    if( this.useChallenge )
	    	data = new byte[15];
	    else
	    	data = new byte[11];
	 
	    bb = ByteBuffer.wrap(data);
	 
	    // Set up packet
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    bb.put((byte)0xfe); //-2
	    bb.put((byte)0xfd); //-3
	    bb.put((byte)0x00);
	    bb.put((byte)0x10);
	    bb.put((byte)0x20);
	    bb.put((byte)0x30);
	    bb.put((byte)0x40);
	 
	    // And include challenge in request
	    if( this.useChallenge )
	    {
		    bb.put((byte)(challenge >> 24));
		    bb.put((byte)(challenge >> 16));
		    bb.put((byte)(challenge >> 8));
		    bb.put((byte)(challenge));
	    }
	    // Specify all fields
	    bb.put((byte)0xff);
	    bb.put((byte)0xff);
	    bb.put((byte)0xff);
	    bb.put((byte)0x01);
	 
	    resp = new byte[8192];
	 
	    DatagramPacket packet = new DatagramPacket(data, data.length, address, this.port);
	    DatagramPacket recPacket = new DatagramPacket(resp, resp.length);
	 
	    udpSocket.setSoTimeout(2000);
	    udpSocket.send(packet);
	    
	    long startTime = System.currentTimeMillis();
	    
	    // Grab actual response
	    try {
	    	udpSocket.receive(recPacket);
	    	udpSocket.close();
	    	this.ping = (int)(System.currentTimeMillis() - startTime);
		} catch (SocketTimeoutException e) {				
			Logger.log("Gamespy3Protocol", "SocketTimeoutException");
			udpSocket.close();
	    	this.ping = -1;
			throw new IOException();
		}
	    
	    return resp;
	}	
	
	
	/**
	 * Parses the server info portion of the response
	 * @param data the response from the server
	 */
	private QueryResultNode parseInfo(String data)
	{
		QueryResultNode infoResult = new QueryResultNode("info", "");
		
		byte[] nul = new byte[]{0};
		String[] infoFields = {"hostname", "mapname", "gametype", "numplayers", "maxplayers", "password"};
		String[] infoPairs = new String[infoFields.length];
		      
		for( int i = 0; i < infoFields.length; i++ )
		{
		    Pattern pattern = Pattern.compile("("+infoFields[i]+new String(nul)+")(.*?)("+new String(nul)+")");
		    Matcher matcher = pattern.matcher(data);
		    while( matcher.find() )
		    {
		    	infoPairs[i] = matcher.group(2);
		    }
		}
		
		try {
			this.maxPlayers = Integer.parseInt(infoPairs[4]);
			this.playerCount = Integer.parseInt(infoPairs[3]);
			this.serverName = infoPairs[0];
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		infoResult.getChildren().add( new QueryResultNode("hostname", infoPairs[0]) );
		infoResult.getChildren().add( new QueryResultNode("map_name", infoPairs[1]) );
		infoResult.getChildren().add( new QueryResultNode("game_type", infoPairs[2]) );
		infoResult.getChildren().add( new QueryResultNode("player_count", infoPairs[3]) );
		infoResult.getChildren().add( new QueryResultNode("player_max", infoPairs[4]) );
		infoResult.getChildren().add( new QueryResultNode("password_required", infoPairs[5]) );
		
		return infoResult;
	}
	
	
	/**
	 * Parses out the player portion of the response
	 * @param data the string response from the server
	 */
	private QueryResultNode parsePlayers(String data)
	{
		byte[] nul = new byte[]{0};
		QueryResultNode playerResult = new QueryResultNode("players", "");
		
		Pattern pattern = Pattern.compile("(player_"+new String(nul)+new String(nul)+")(.*?)("+new String(nul)+new String(nul)+")");
		Matcher matcher = pattern.matcher(data);
		
		// An answer without a player section lists no players
		playerNames = new String[0];
		while( matcher.find())
		{
			playerNames = matcher.group(2).split(new String(nul));
		}
		
		for( String player : playerNames)
		{
			QueryResultNode p = new QueryResultNode("name", player);
			playerResult.getChildren().add( p );
		}
		
		return playerResult;
	}
	
	
	@Override
	public String[] getPlayerNames()
	{
		return this.playerNames;
	}
	
}
