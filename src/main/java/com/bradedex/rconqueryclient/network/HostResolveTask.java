/*
 * Resolves the first given host name to an InetAddress on a background thread; an unknown host
 * yields null instead of an exception, so the caller must check for null.
 */
package com.bradedex.rconqueryclient.network;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolveTask extends AsyncTask<String, Void, InetAddress> {

	@Override
	protected InetAddress doInBackground(String... params) {
		return resolveHost(params);
	}
	
	protected InetAddress resolveHost(String... params) {
		try {
			return InetAddress.getByName(params[0]);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
