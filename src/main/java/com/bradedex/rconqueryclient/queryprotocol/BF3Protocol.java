package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BF3Protocol extends QueryProtocol 
{
	public static final byte[] serverInfoRequest = 
	{
		0x00, 0x00, 0x00, 0x00, 0x1B, 0x00, 0x00, 0x00, (byte)0x01, 0x00, 0x00, 0x00, 0x0A, 0x00, 0x00, 0x00,
		0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x49, 0x6E, 0x66, 0x6F, 0x00
	};
	
	public static final byte[] versionRequest = 
	{
		0x00, 0x00, 0x00, 0x00, 0x18, 0x00, 0x00, 0x00, (byte)0x01, 0x00, 0x00, 0x00, (byte)0x07, 0x00, 0x00, 0x00,
		0x76, 0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E, 0x00                    
	};
	
	public static final byte[] listPlayersRequest = 
	{
		0x00, 0x00, 0x00, 0x00, 0x24, 0x00, 0x00, 0x00, (byte)0x02, 0x00, 0x00, 0x00, 0x0B, 0x00, 0x00, 0x00,
		0x6C, 0x69, 0x73, 0x74, 0x50, 0x6C, 0x61, 0x79, 0x65, 0x72, 0x73, 0x00, (byte)0x03, 0x00, 0x00,	0x00,
		0x61, 0x6C, 0x6C, 0x00    
	};
	
	
	private String[] playerNames;
	private String host;
	private int port;
	private String serverName = "";
	private int maxPlayers = 0;
	private int playerCount = 0;
	private int playerFieldStride = 9;
	private int playerCountIndex = 11;
	private int ping = -1;
	
	
	public BF3Protocol(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	
	@Override
	public ServerListItem query() throws IOException
	{
		QueryResultNode resultNode = new QueryResultNode("query", "");
		
		resultNode.getChildren().add( parseInfo(sendRequest(serverInfoRequest)) );
		resultNode.getChildren().add( parsePlayers(sendRequest(listPlayersRequest)) );
		
		ServerListItem item = new ServerListItem();
		item.detail = this.playerCount+"/"+maxPlayers;
		item.subtitle = this.serverName;
		item.iconRes = R.id.imgThumbnail;
		item.title = "BF3 protocol";
		item.ping = this.ping;
		item.node  = resultNode;
		
		this.queryResult = item;
		this.resultNode = resultNode;
		
		return item;
	}

	
	@Override
	public String[] getPlayerNames()
	{
		return playerNames;
	}
	
	
	public void setLayout(int stride, int countIndex)
	{
		if( stride > 0 )
			playerFieldStride = stride;
		if( countIndex > 0 )
			playerCountIndex = countIndex;
	}
	
	
	private byte[] sendRequest(final byte[] request) throws IOException
	{	
		Socket socket = new Socket(this.host, this.port);
		try
		{
			OutputStream out = socket.getOutputStream();		
			InputStream in = socket.getInputStream();
		
			socket.setSoTimeout(500);
		
			out.write( request );
			out.flush();
		
			ArrayList<Byte> playerBuf = new ArrayList<Byte>();
		
			long startTime = System.currentTimeMillis();
			boolean transmitting = true;
			// The packet's size, from bytes 4-7 of its header once they have arrived
			int packetSize = Integer.MAX_VALUE;
		
			// Read data from the RCON server
			while( transmitting )
			{
				try{
					int value = in.read();
					playerBuf.add((byte) value);
				
					if( this.ping == -1 )
						this.ping = (int)(System.currentTimeMillis() - startTime);
				
					if( playerBuf.size() == 8 )
						packetSize = ByteBuffer.wrap(Logger.toByteArray( playerBuf )).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
				
					// A reply may come in several segments, so reading goes on until the whole
					// packet or the end of the stream
					if( value == -1 || playerBuf.size() >= packetSize )
						transmitting = false;
				
				} catch( SocketTimeoutException exception ) {
					exception.printStackTrace();
					this.ping = -1;
				
					return null;
				}
			}
		
			return Logger.toByteArray( playerBuf );
		}
		finally
		{
			socket.close();
		}
	}
	
	
	private QueryResultNode parseInfo(byte[] data)
	{
		QueryResultNode infoResult = new QueryResultNode("info", "");
		if( data == null )
			return infoResult;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
	    // I/O ID that we really don't care about
	    buffer.getDouble();
	    
	    byte[][] strings = readStrings( buffer );
	    
	    // Should contain "OK" with the query is correct; a short reply, whose strings stop before
	    // the map name, is not parsed
	    if( strings.length > 5 && strings[5] != null && (new String(strings[0])).equals("OK") )
	    {
	    	// Parse the strings
	    	String[] parsedStrings = new String[strings.length];
	    	
	    	for( int i = 0; i < parsedStrings.length; i++ )
	    	{
	    		if( strings[i] != null )
	    			parsedStrings[i] = new String( strings[i] );
	    	}
	    	
	    	this.serverName = (new String(strings[1])).trim();
	    	try
	    	{
	    		this.playerCount = (Integer.parseInt( new String(strings[2])));
	    		this.maxPlayers = (Integer.parseInt( new String(strings[3])));
	    	} catch( NumberFormatException e )
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    	// Add a query result node
	    	infoResult.getChildren().add( new QueryResultNode("server_name", this.serverName) );
	    	infoResult.getChildren().add( new QueryResultNode("player_count", new String(strings[2])) );
	    	infoResult.getChildren().add( new QueryResultNode("player_max", new String(strings[3])) );
	    	infoResult.getChildren().add( new QueryResultNode("game_mode", new String(strings[4])) );
	    	infoResult.getChildren().add( new QueryResultNode("map_name", new String(strings[5])) );
	    	
	    	if( strings.length > 23 && strings[23] != null )
	    		infoResult.getChildren().add( new QueryResultNode("country_code", new String(strings[23])) );	    	
	    }
	    
		return infoResult;
	}
	
	
	private QueryResultNode parsePlayers(byte[] data)
	{
		QueryResultNode playerResult = new QueryResultNode("players", "");
		if( data == null )
			return playerResult;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
	    // I/O ID that we really don't care about
	    buffer.getDouble();
	    
	    byte[][] strings = readStrings( buffer );
	    
	    // Should contain "OK" with the query is correct; a short reply, whose strings stop before
	    // the player count, is not parsed
	    if( strings.length > playerCountIndex && strings[playerCountIndex] != null && (new String(strings[0])).equals("OK") )
	    {
	    	// Parse the strings
	    	String[] parsedStrings = new String[strings.length];
	    	
	    	for( int i = 0; i < parsedStrings.length; i++ )
	    	{
	    		if( strings[i] != null )
	    			parsedStrings[i] = new String( strings[i] );
	    	}
	    	
	    	// First get the number of players
	    	int players = 0;
	    	try
	    	{
	    		players = Integer.parseInt(new String( strings[playerCountIndex] ));
	    	} catch( NumberFormatException e )
	    	{
	    		e.printStackTrace();
	    		return playerResult;
	    	}
	    	
	    	// Loop through the number of seats to get the player names
	    	ArrayList<String> playerNamesTemp = new ArrayList<String>();
	    	for( int i = 0; i < players; i++ )
	    	{
	    		int idx = playerFieldStride * i + playerCountIndex + 1;
	    		
	    		if( idx < strings.length && strings[idx] != null )
	    		{
	    			playerNamesTemp.add(new String(strings[idx]));
			    	playerResult.getChildren().add( new QueryResultNode("name", new String(strings[idx])) );
		    	}
	    	}
	    	
	    	playerNames = playerNamesTemp.toArray(new String[playerNamesTemp.size()]);	    	
	    }
	    
		return playerResult;
	}
	
	
	private byte[][] readStrings(ByteBuffer buffer)
	{
	    int z = buffer.getInt(); // z is the number of strings included in the result
	    // every string takes at least its 4-byte length field
	    z = Math.max(0, Math.min(z, buffer.remaining() / 4));
	    byte[][] strings = new byte[z][]; // create byte array to contain these strings
	    for (int i = 0; i < z; i ++) // iterate through each string
	    {
	    	try{
		        int n = buffer.getInt(); // length of the string
		        if( n < 0 || n > buffer.remaining() )
		        	break;
		        byte[] string = new byte[n]; // array to contain the actual string
		        buffer.get(string); // copy string from buffer into byte array
		        
		        if( buffer.hasRemaining() )
		        	buffer.get(); // extra byte at the end to be thrown out
		        
		        strings[i] = string; // add string to string array
	    	} catch (BufferUnderflowException e) {
	    		break;
	    	}
	    }
	    return strings;
	}
	
}
