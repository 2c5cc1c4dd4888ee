/*
 * Delegates querying and player names to an A2SProtocol built for the same host and port, which is
 * switched to its legacy format before any query can run.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;

/**
 * Wrapper around the A2S protocol with the legacy format enabled.
 */
public class GoldSrcProtocol extends QueryProtocol {
	private A2SProtocol a2s;

	public GoldSrcProtocol(String host, int port) {
		this.a2s = new A2SProtocol(host, port);
		a2s.setUseLegacyFormat(true);
	}

	@Override
	public ServerListItem query() throws IOException {
		return a2s.query();
	}

	@Override
	public String[] getPlayerNames() {
		return a2s.getPlayerNames();
	}
}
