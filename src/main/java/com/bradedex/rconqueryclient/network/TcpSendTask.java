/*
 * Writes a byte array to a TCP socket's output stream on an AsyncTask background thread.
 * sendPacket turns an IOException into a false result, which onPostExecute hands to the
 * overridable postResult. Before writing, transmit waits briefly for the socket to connect.
 */
package com.bradedex.rconqueryclient.network;

import android.os.AsyncTask;
import android.util.Log;

import com.bradedex.rconqueryclient.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends a packet in a background thread. 
 */
public class TcpSendTask extends AsyncTask<Void, Void, Boolean> {

	private byte[] data;
	private Socket socket;
	private static String logTag = "AsyncTcpSocket";

	public TcpSendTask(Socket socket, byte[] data) {
		this.data = data;
		this.socket = socket;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {			
		return sendPacket(params);
	}
	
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
		// Polls isConnected at most 3 times, 500 ms apart, which is about 1.5 s in all. After that
		// it goes on to write; getOutputStream on a socket that is still unconnected throws, which
		// gives false.
		int attempts = 0;
		
		if (!this.socket.isConnected()) {
			while(!this.socket.isConnected() && attempts < 3) {
				attempts++;
				Log.v(logTag, "Waiting for socket to connect..."); 
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt returns from transmit without writing, and sendPacket then
					// reports true.
					e.printStackTrace();
					return;
				}
			}
		}
		
		OutputStream stream = this.socket.getOutputStream();
		
		stream.write(this.data);
		stream.flush();
	}
}
