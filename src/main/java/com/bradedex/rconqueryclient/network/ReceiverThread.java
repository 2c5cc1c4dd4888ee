/*
 * Receives packets on its own thread from either a UDP socket or a TCP socket and posts each
 * buffer to an Android Handler as a byte array under the key "Data". For TCP, run first connects
 * with the given timeout and posts CONNECTION_FAILED if that fails; a PacketReader, if given,
 * frames each packet. A receive timeout posts a single zero byte instead of data.
 * RConProtocolBase.stop ends the thread by calling stopReceiving, which clears the loop flag, and
 * interrupt, which closes the socket to unblock a pending read.
 */
package com.bradedex.rconqueryclient.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.exceptions.QueryIoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ReceiverThread extends Thread {
	private Handler handler;
	private boolean running;
	private DatagramSocket datagramSocket = null;
	private Socket socket = null;
	private PacketReader reader = null;
	
	private InetSocketAddress address;
	private int timeout;
	
	private static String logTag = "Receiver";
	
	/** The message the handler gets when the socket could not connect. */
	public static final int CONNECTION_FAILED = 1;
	
	public ReceiverThread(Handler handler, DatagramSocket socket, int timeout) {
		this.timeout = timeout;
		this.handler = handler;
		this.running = true;
		this.datagramSocket = socket;
		
		try {
			// The read timeout makes receive return now and then, so the loop notices when it has
			// been stopped.
			this.datagramSocket.setSoTimeout(timeout);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public ReceiverThread(Handler handler, Socket socket, InetSocketAddress address, int timeout) {
		this.timeout = timeout;
		this.address = address;
		this.handler = handler;
		this.running = true;
		this.socket = socket;
	}
	
	public ReceiverThread(Handler handler, Socket socket, InetSocketAddress address, PacketReader reader, int timeout) {
		this(handler, socket, address, timeout);
		this.reader = reader;
	}
	
	public void run() {
		this.connectSocket();
		
		while(this.running) {
			// A new buffer is made on each pass, because the previous one was handed to the
			// handler.
			byte[] input = new byte[2048];
			
			if (this.datagramSocket != null) {
				DatagramPacket packet = new DatagramPacket(input, input.length);
				try {
					this.datagramSocket.receive(packet);
				} catch (SocketTimeoutException e) {
					// On each timeout the handler still gets a one-byte {0} message.
					input = new byte[]{0};
				} catch (InterruptedIOException e) {
					e.printStackTrace();
					Logger.log(logTag, "InterruptedIOException");
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Logger.log(logTag, "IOException");
					return; 
				}
			} else if (this.socket != null) {
				try {
					InputStream s = this.socket.getInputStream();
					
					if (this.reader != null) {
						// Without a reader, a raw read posts the whole 2048-byte buffer,
						// zero-filled past the bytes actually read.
						input = this.reader.readPacket(s);
					} else if (s.read(input) == -1) {
						Logger.log(logTag, "End of stream");
						return;
					}
				} catch (SocketTimeoutException e) {
					input = new byte[]{0};
				} catch (InterruptedIOException e) {
					e.printStackTrace();
					Logger.log(logTag, "InterruptedIOException");
					return;
				} catch (QueryIoException e) {
					Logger.log(logTag, "Received malformed packet: " + e.getMessage());
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					Logger.log(logTag, "IOException");
					return;
				}
			}
			else
				continue;
			
			// Checked again so that nothing is posted once stopReceiving was called during a
			// blocking read.
			if (this.running)
				sendToHandler(input);
		}
		
		Logger.log(logTag, "Closing Thread");
	}
	
	/**
	 * Closing the socket is what breaks a blocked receive or read, since Thread.interrupt does not
	 * unblock java.net socket IO. The loop then leaves through its IOException handler.
	 */
	public void interrupt() {
		Logger.log(logTag, "Interrupting IO thread");
		Thread.dumpStack();
		
		super.interrupt();
		
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (this.datagramSocket != null) {
			this.datagramSocket.close();
		}
	}
	
	public void stopReceiving() {
		Logger.log(logTag, "Stoping Receiver Thread");
		this.running = false;
	}
	
	/**
	 * Sends a received packet to the ProtocolHandler, which 
	 * passes it on to the protocol.
	 */
	private void sendToHandler(byte[] bytes) {
		Message message = this.handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putByteArray("Data", bytes);
		message.setData(bundle);
		this.handler.sendMessage(message);
	}
	
	private void connectSocket() {
		if (this.socket != null) {
			try {
				// Blocks for up to timeout milliseconds. Exceptions are only logged, and the
				// isConnected check below decides the outcome.
				this.socket.connect(this.address, this.timeout);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The protocol is told that it could not connect, and nothing is received
			if (!this.socket.isConnected()) {
				this.running = false;
				this.handler.sendEmptyMessage(CONNECTION_FAILED);
			}
		}
	}
}
