package com.bradedex.rconqueryclient.network;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.data.ServerListItem;

import java.io.IOException;

public abstract class QueryProtocol {
	protected QueryResultNode resultNode;
	protected ServerListItem queryResult;
	
	/**
	 * Perform a query on this server. 
	 */
	public abstract ServerListItem query() throws IOException;
	
	/**
	 * Should return the player names from query().
	 */
	public abstract String[] getPlayerNames();
}
