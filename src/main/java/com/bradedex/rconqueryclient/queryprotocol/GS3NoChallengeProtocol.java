/*
 * Wraps a Gamespy3Protocol with challenges switched off, so each query sends the full request at
 * once without first fetching a challenge; results and player names come from that delegate.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;

public class GS3NoChallengeProtocol extends QueryProtocol
{
	Gamespy3Protocol delegate;
	
	public GS3NoChallengeProtocol(String host, int port)
	{
		this.delegate = new Gamespy3Protocol(host, port);
		this.delegate.setUseChallenge(false);
	}
	
	
	@Override
	public ServerListItem query() throws IOException 
	{
		return this.delegate.query();
	}
	
	
	@Override
	public String[] getPlayerNames()
	{
		return this.delegate.getPlayerNames();
	}

}
