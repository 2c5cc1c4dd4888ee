package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

public class ASEProtocol extends QueryProtocol {
	private String host;
	private int port;
	
	public ASEProtocol(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	@Override
	public ServerListItem query() {
		return null;
	}
	
	@Override
	public String[] getPlayerNames() {
		return new String[0];
	}
}
