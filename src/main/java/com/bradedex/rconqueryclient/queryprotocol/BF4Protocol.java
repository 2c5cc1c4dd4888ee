/*
 * Delegates each query and player-name lookup to a BF3Protocol whose layout is changed, so player
 * names are read from strings 13, 23, 33 and onward.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;

public class BF4Protocol extends QueryProtocol 
{
	private BF3Protocol bf3;
	
	public BF4Protocol(String host, int port)
	{
		bf3 = new BF3Protocol(host, port);
		bf3.setLayout(10, 12);
	}
	
	
	@Override
	public ServerListItem query() throws IOException
	{
		return bf3.query();
	}

	
	@Override
	public String[] getPlayerNames()
	{
		return bf3.getPlayerNames();
	}
	

}
