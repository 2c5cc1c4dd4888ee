/*
 * Holds one saved server's connection settings with its GameInfo, plus polling state: the time of
 * the last update, the last result and a failure count. The constructor looks up the game by name,
 * builds its protocols for this host and these ports, and seeds the last result with the game's
 * placeholder row.
 */
package com.bradedex.rconqueryclient;

import com.bradedex.rconqueryclient.data.DrawerEntry;
import com.bradedex.rconqueryclient.data.ServerListItem;

public class ServerEntry {

	public String serverName;
	public String gameName;
	public String hostName;
	public String password;
	public int serverPort;
	public int rconPort;
	public boolean rconEnabled;
	public GameInfo gameInfo;

	/**
	 * Starts at 0 until setLastUpdate runs, so getTimeSinceUpdate first returns the full current
	 * epoch time in milliseconds.
	 */
	private long lastUpdate;
	private ServerListItem lastResult = null;
	/**
	 * Only stored and returned here; the callers of setFailCount decide when it rises or resets.
	 */
	private int failCount = 0;

    public ServerEntry(String gameName, String serverName, String hostName, String password, int serverPort, int rconPort, boolean rconEnabled, int nextPosition, GlobalState state) {
		this.gameName = gameName;
		this.serverName = serverName;
		this.hostName = hostName;
		this.password = password;
		this.serverPort = serverPort;
		this.rconPort = rconPort;
		this.rconEnabled = rconEnabled;
		this.gameInfo = state.getGameList().getGameDetails(gameName);
		// serverPort is used as the query port, and rconEnabled is passed as forceRcon, so an RCON
		// protocol is built even when the game leaves RCON off.
		this.gameInfo.refreshProtocols(hostName, password, serverPort, rconPort, rconEnabled);
        this.lastResult = this.gameInfo.createPlaceholderStatus();
    }

	public boolean isRconEnabled() {
		return this.rconEnabled;
	}

	public ServerListItem createPlaceholderStatus() {
		return this.gameInfo.createPlaceholderStatus();
	}
	public DrawerEntry getSummary() {
		return this.gameInfo.createSummary();
	}

	public void setLastUpdate(long timeMillis) {
		this.lastUpdate = timeMillis;
	}

	public long getTimeSinceUpdate() {
		return System.currentTimeMillis() - this.lastUpdate;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public int getFailCount() {
		return this.failCount;
	}

	public void setLastResult(ServerListItem listItem) {
		this.lastResult = listItem;
	}

	public ServerListItem getLastResult() {
		return this.lastResult;
	}
}
