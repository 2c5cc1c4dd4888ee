/*
 * Runs one server query off the main thread and hands the outcome to ServerManager on the main
 * thread. doInBackground stamps the entry's last update time and calls the game's query protocol;
 * an IOException puts a placeholder status in its place and reports failure. onPostExecute fills
 * in the title and icon, then passes the result, the success flag and the activity to
 * handleQueryResult.
 */
package com.bradedex.rconqueryclient;

import android.os.AsyncTask;

import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.data.ServerListItem;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ServerQueryTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Held weakly so a pending query does not keep a destroyed activity alive; handleQueryResult
	 * may therefore receive null.
	 */
	private WeakReference<MainActivity> activityRef = null;
    private ServerEntry serverEntry = null;
    private ServerManager manager = null;
    private ServerListItem result = null;
    
    public ServerQueryTask(MainActivity mainActivity, ServerManager serverManager, ServerEntry server){
    	this.setActivity(mainActivity);
    	this.serverEntry = server;
    	this.manager = serverManager;
    }
    
    @Override
    protected void onPreExecute() {}
    
    @Override
    protected void onPostExecute(Boolean status) {
    	applyResult(status);
    }

	protected void applyResult(Boolean status) {
        // Runs on the main thread after queryServer, which sets result on both the success path
        // and the IOException path.
        this.result.title = this.serverEntry.serverName;
        this.result.iconRes = this.serverEntry.gameInfo.getIconRes();
		this.manager.handleQueryResult(result, this.activityRef.get(), this.serverEntry, status);
    }

    protected Boolean queryServer(Void... params) {
    	// Stamped before the query so updateServer's five-second check also covers the time the
    	// query is in progress.
    	this.serverEntry.setLastUpdate(System.currentTimeMillis());
    	try {
			result = this.serverEntry.gameInfo.queryProtocol.query();
			Logger.log("Query", "Success");
			return true;
		} catch (IOException e) {
			result = this.serverEntry.gameInfo.createPlaceholderStatus();
			Logger.log("Query", "Failed");
			e.printStackTrace();
			return false;
		}
    }

    @Override
    protected Boolean doInBackground(Void... params) {return queryServer(params);}

    public void setActivity(MainActivity mainActivity) {
        this.activityRef = new WeakReference<MainActivity>(mainActivity);
    }
}
