/*
 * Builds a query summary from a QueryClient. query first calls fetchStatus, which runs the client,
 * times the run as the ping, and copies the player count, maximum, host name and player names into
 * fields. query then turns those fields into an info node, a players node and a ServerListItem.
 */
package com.bradedex.rconqueryclient.queryprotocol;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.query.QueryClient;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;

import java.io.IOException;

public class MinecraftQueryProtocol extends QueryProtocol {
	private int playerCount;
	private int maxPlayers;
	private String hostName;

	private String[] playerNames;

	private String host;
	private int port;

	private QueryClient client;

	private int ping = -1;

	public MinecraftQueryProtocol(String host, int port) {
		super();
		this.host = host;
		this.port = port;

		client = new QueryClient(host, port);
	}

	@Override
	public ServerListItem query() throws IOException {
		fetchStatus();
		QueryResultNode queryResult = new QueryResultNode("query", "");

		QueryResultNode info = new QueryResultNode("info", "");
		QueryResultNode playerListNode = new QueryResultNode("players", "");

		info.getChildren().add(new QueryResultNode("server_name", this.hostName));
		info.getChildren().add(new QueryResultNode("player_count", Integer.toString(this.playerCount)));
		info.getChildren().add(new QueryResultNode("player_max", Integer.toString(this.maxPlayers)));

		// Relies on fetchStatus having set playerNames just above; each name becomes its own node.
		for (String player : this.playerNames) {
			playerListNode.getChildren().add(new QueryResultNode("name", player));
		}

		queryResult.getChildren().add(info);
		queryResult.getChildren().add(playerListNode);

		ServerListItem result = new ServerListItem();
		result.detail = String.valueOf(this.playerCount) + "/" + String.valueOf(this.maxPlayers);
		result.subtitle = this.hostName;
		result.ping = this.ping;
		result.node = queryResult;
		this.queryResult = result;

		return result;
	}

	public void fetchStatus() throws IOException {
		long timeStart = System.currentTimeMillis();
		client.execute();
		// The ping covers the whole client.execute call, not only the first reply.
		this.ping = (int) (System.currentTimeMillis() - timeStart);
		try {
			this.playerCount = Integer.parseInt(client.getInfo().get("numplayers"));
		} catch (NumberFormatException err) {
			err.printStackTrace();
			// A non-numeric numplayers value becomes an IOException, so query fails the same way a
			// network error would.
			throw new IOException();
		}
		this.maxPlayers = Integer.parseInt(client.getInfo().get("maxplayers"));
		this.hostName = client.getInfo().get("hostname");
		this.playerNames = client.getPlayers();
	}

	@Override
	public String[] getPlayerNames() {
		// Null until the first fetchStatus completes.
		return playerNames;
	}
}
