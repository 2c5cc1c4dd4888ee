/*
 * Holds one game's display name, icon and the names of its query and RCON protocols, and builds
 * placeholder list rows, drawer summaries and connected protocol objects from them. The public
 * queryProtocol and rconProtocol fields are set only by refreshProtocols, and only for the
 * protocols that are enabled, so callers run it before reading them.
 */
package com.bradedex.rconqueryclient;

import com.bradedex.rconqueryclient.data.DrawerEntry;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.QueryProtocol;
import com.bradedex.rconqueryclient.network.RConProtocolBase;

/**
 * The game of a saved server: its name and icon, and the query and RCON protocols that reach the
 * server
 */
public class GameInfo {
    protected String name;
    protected int iconRes;
    protected String rconProtocolName;
    protected String queryProtocolName;
    protected boolean queryEnabled = false;
    protected boolean rconEnabled = false;

    public GameInfo(String name, String rconProtocolName, String queryProtocolName, boolean rconEnabled, boolean queryEnabled, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
        this.rconProtocolName = rconProtocolName;
        this.queryProtocolName = queryProtocolName;
        this.rconEnabled = rconEnabled;
        this.queryEnabled = queryEnabled;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isRconEnabled() {
        return rconEnabled;
    }

    public ServerListItem createPlaceholderStatus() {
        ServerListItem entry = new ServerListItem();
        entry.iconRes = iconRes;
        // NA fills the detail and subtitle slots until a real query result replaces the row.
        entry.detail = "NA";
        entry.subtitle = "NA";
        entry.title = name;
        return entry;
    }
    
    public DrawerEntry createSummary() {
    	DrawerEntry entry = new DrawerEntry();
    	entry.iconRes = iconRes;
    	// Reports Closed for RCON-capable games and Unsupported otherwise; the entry is always
    	// created disabled.
    	entry.value = isRconEnabled() ? "Closed" : "Unsupported";
    	entry.name = name;
    	entry.enabled = false;
    	
    	return entry;
    }

    public void refreshProtocols(String hostName, String rconPassword, int queryPort, int rconPort, boolean forceRcon) {
        // The query protocol is rebuilt only when the game enables queries; otherwise the field
        // keeps its previous value, which starts null.
        if (queryEnabled) {
            queryProtocol = ServerHelper.createQueryProtocol(queryProtocolName, hostName, queryPort);
        }

        // forceRcon lets a server use RCON even when the game leaves it off; when neither flag is
        // set, any earlier RCON object is kept.
        if (rconEnabled || forceRcon) {
            rconProtocol = ServerHelper.createRConProtocol(rconProtocolName, hostName, rconPort, rconPassword);
        }
    }

    public QueryProtocol queryProtocol;
    public RConProtocolBase rconProtocol;
}
