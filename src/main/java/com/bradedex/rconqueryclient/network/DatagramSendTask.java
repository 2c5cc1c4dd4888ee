/*
 * Sends one prepared UDP packet through a given socket on an AsyncTask background thread.
 * doInBackground hands off to sendPacket, which turns success into true and an IOException into
 * false. onPostExecute passes that result to postResult, which a subclass can override to react to
 * it.
 */
package com.bradedex.rconqueryclient.network;

import android.os.AsyncTask;

import com.bradedex.rconqueryclient.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Sends a packet in the background.
 */
public class DatagramSendTask extends AsyncTask<Void, Void, Boolean> {

	private DatagramPacket packet;
	private DatagramSocket socket;
	private static String logTag = "AsyncDatagramSocket";

	public DatagramSendTask(DatagramSocket socket, DatagramPacket packet) {
		this.packet = packet;
		this.socket = socket;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {			
		return sendPacket(params);
	}
	
	/**
	 * Returns false rather than throwing, so a failed send shows up only as the task's result.
	 */
	protected Boolean sendPacket(Void... params) {
		Logger.log(logTag, "Sending Packet");
		try {
			transmit();
			return Boolean.valueOf(true);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log(logTag, "IOException");
		}
		return Boolean.valueOf(false);
	}

	protected void postResult(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		postResult(result);
	}

	private void transmit() throws IOException {
		this.socket.send(this.packet);
	}
}
