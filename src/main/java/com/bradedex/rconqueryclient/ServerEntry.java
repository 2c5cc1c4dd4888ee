package com.bradedex.rconqueryclient;

import com.bradedex.rconqueryclient.data.DrawerEntry;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;
import com.bradedex.rconqueryclient.network.RConProtocolBase;

/**
 * ServerEntry class that stores information about the server
 */
public class ServerEntry {
    protected String name;
    protected int port;
    protected String address;
    protected String queryAddress;
    protected boolean queryEnabled = false;
    protected boolean rconEnabled = false;

    public ServerEntry(String name, String address, String queryAddress, boolean rconEnabled, boolean queryEnabled, int defaultPort) {
        this.name = name;
        this.port = defaultPort;
        this.address = address;
        this.queryAddress = queryAddress;
        this.rconEnabled = rconEnabled;
        this.queryEnabled = queryEnabled;
    }

    public int getPort() {
        return port;
    }

    public boolean isRconEnabled() {
        return rconEnabled;
    }

    /**
     * Fallback status with "NA" fields, used when a status query fails.
     */
    public ServerListItem createPlaceholderStatus() {
        ServerListItem entry = new ServerListItem();
        entry.iconRes = port;
        entry.detail = "NA";
        entry.subtitle = "NA";
        entry.title = name;
        return entry;
    }
    
    /**
     * The summary entry is always disabled. Its value depends only on whether RCON is enabled.
     */
    public DrawerEntry createSummary() {
    	DrawerEntry entry = new DrawerEntry();
    	entry.iconRes = port;
    	entry.value = isRconEnabled() ? "Closed" : "Unsupported";
    	entry.name = name;
    	entry.enabled = false;
    	
    	return entry;
    }

    /**
     * queryProtocol is rebuilt only when query is enabled, otherwise it keeps its previous value,
     * which is null if never set. forceRcon builds an RCON protocol even when RCON is disabled.
     */
    public void refreshProtocols(String hostName, String rconPassword, int queryPort, int rconPort, boolean forceRcon) {
        if (queryEnabled) {
            queryProtocol = ServerHelper.createQueryProtocol(queryAddress, hostName, queryPort);
        }

        if (rconEnabled || forceRcon) {
            rconProtocol = ServerHelper.createRConProtocol(address, hostName, rconPort, rconPassword);
        }
    }

    /**
     * Public and assigned only by refreshProtocols, so both may be null until it runs.
     */
    public QueryProtocol queryProtocol;
    public RConProtocolBase rconProtocol;
}
