/*
 * Holds the configured servers and keeps two adapters in step with them: ServerListAdapter for
 * status rows and ConsoleListAdapter for console views. loadServers fills the list from
 * GlobalState, and updateAll or updateServer start a ServerQueryTask per server. Each task reports
 * back through handleQueryResult, which decides what status the store shows. RCon connections come
 * from getProtocol, which starts them on demand.
 */
package com.bradedex.rconqueryclient;

import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;
import android.widget.Toast;

import com.bradedex.rconqueryclient.adapter.ConsoleListAdapter;
import com.bradedex.rconqueryclient.adapter.ServerListAdapter;
import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.network.RConProtocolBase;
import com.bradedex.rconqueryclient.serialization.JsonServerObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * servers, store and consoleAdapter are kept index-aligned. Every add or remove must touch all three
 * with the same index.
 */
public class ServerManager {

	private ArrayList<ServerEntry> servers = null;
	/**
	 * Checked by position before falling back to a server's own RCon protocol; this class only
	 * reads it.
	 */
	private SparseArray<RConProtocolBase> protocols = new SparseArray<RConProtocolBase>();
    private ServerListAdapter store = null;
    private ConsoleListAdapter consoleAdapter = null;
    private GlobalState state = null;

    public ServerManager(GlobalState state) {
        this.state = state;
    	this.store = new ServerListAdapter();
    	this.consoleAdapter = new ConsoleListAdapter(state);
    	this.servers = new ArrayList<ServerEntry>();
    }

	/**
	 * Appends to all three lists so a server has the same index in each.
	 */
	public void addServer(ServerEntry server) {
        this.servers.add(server);
    	this.store.addServer(server.createPlaceholderStatus());
    	this.consoleAdapter.addConsole(server.getSummary());
    }

    public void removeServer(int index){
        this.servers.remove(index);
    	this.store.removeServer(index);
    	this.consoleAdapter.removeConsole(index);
    }

    /**
     * removeServer changes only the in-memory lists; GlobalState.removeServer receives the same
     * index for its own list, so both lists must be kept in the same order.
     */
    public void deleteServer(int index){
    	this.removeServer(index);
    	this.state.removeServer(index);
        Toast.makeText(state, state.getString(R.string.string_serverRemoved), Toast.LENGTH_SHORT).show();
    }

    /**
     * First exact, case-sensitive match on serverName, or -1 when none matches.
     */
    public int findServerIndex(String name) {
        for(int i = 0; i < this.servers.size(); i++){
            if(this.servers.get(i).serverName.equals(name)){
                return i;
            }
        }
        return -1;
    }

    public ServerEntry getServer(int index){
        return this.servers.get(index);
    }

    /**
     * Returns a new array, so later adds or removes do not change it.
     */
    public ServerEntry[] getServers(){
        return this.servers.toArray(new ServerEntry[this.servers.size()]);
    }

    public ServerListAdapter getStore() {
        return this.store;
    }

    public ConsoleListAdapter getConsoleAdapter() {
        return this.consoleAdapter;
    }

    public void setStore(ServerListAdapter store) {
        this.store = store;
    }

    public void loadServers() {
		JsonServerObject[] entries = this.state.getServers();
    	if(entries == null){
    		Logger.log("ServerManager", "Null server list!");
    		return;
    	}
		for(int i = 0; i < entries.length; i++){
			// Passwords are read from preferences under PWDKEY_ plus the entry's password id, with
			// "abc" returned when the key is absent.
			String password = state.getPreferences().getString("PWDKEY_" + entries[i].rconPasswordId , "abc");
			this.addServer(new ServerEntry(entries[i].gameName, entries[i].serverName, entries[i].hostName, password, entries[i].serverPort, entries[i].rconPort, entries[i].rconEnabled, this.store.getNextPosition(), this.state));
		}
    }

	public void updateAll(MainActivity mainActivity) {
		Logger.log("ServerManager", "Updating all: " + this.servers.size() + " Servers");
		for(int i = 0; i < this.servers.size(); i++){
			updateServer(mainActivity, this.servers.get(i));
		}
	}

	public void updateServer(MainActivity mainActivity, ServerEntry server) {
		// Skips servers updated less than five seconds ago. queryServer sets the update time when
		// it starts, so a slow query also blocks repeats during that window.
		if(server.getTimeSinceUpdate() < 5000){
			Logger.log("ServerManager", "Anti-spam");
			return;
		}
		ServerQueryTask task = new ServerQueryTask(mainActivity, this, server);
		startTask(task);
	}

	public void storeResult(ServerEntry server, ServerListItem result, boolean queried) {
		// Results for servers removed while their task was running are dropped.
		if(this.servers.contains(server)){
			if(result == null){
				Logger.log("ServerManager", "Non!");
			}
			this.store.setServer(this.servers.indexOf(server), result);
		}
	}

	public void handleQueryResult(ServerListItem result, MainActivity mainActivity, ServerEntry server, boolean status) {
		// The fail count grows on each failure and resets on success. From the fourth consecutive
		// failure (count above 3) the row shows a placeholder; for failures one to three it keeps
		// showing the last successful result, so brief outages do not blank the row.
		if(!status){
			server.setFailCount(server.getFailCount() + 1);
		}else{
			server.setFailCount(0);
		}
		if(server.getFailCount() > 3){
			storeResult(server, server.gameInfo.createPlaceholderStatus(), status);
		}else{
			if(status){
				storeResult(server, result, status);
				server.setLastResult(result);
			}else{
				storeResult(server, server.getLastResult(), status);
			}
		}
	}

	private void startTask(ServerQueryTask task) {
        // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is used
        // to let queries run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
        	task.execute((Void[]) null);
        }
	}

    /**
     * Uses the protocol stored for this position if there is one; otherwise it takes the server at
     * that position from GlobalState's poller and uses its RCon protocol. The protocol is started
     * if it is not running; a failed start is written to the protocol's log, and the protocol is
     * still returned.
     */
    public RConProtocolBase getProtocol(int position) {
        RConProtocolBase protocol = this.protocols.get(position);
        if(protocol == null){
            protocol = state.getServerPoller().getServer(position).gameInfo.rconProtocol;
        }
        if(protocol == null){
            return null;
        }
        if (!protocol.isRunning()) {
            try {
                protocol.start(this.state);
            } catch (IOException e) {
                e.printStackTrace();
                protocol.logMessage(this.state.getString(R.string.string_rconConnectionIOException) + "\n");
            }
        }
        return protocol;
    }
}
