package com.bradedex.rconqueryclient.network;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;

import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * All RCon protocols inherit from RConProtocolBase. This class allows the app to
 * interface with any protocol in the same way.
 */
@SuppressLint("ParcelCreator")
public abstract class RConProtocolBase implements Parcelable  {
	protected String name = "RCon Protocol";
	protected int iconResId = R.drawable.ic_launcher;
	
	protected ReceiverThread receiver;
	
	protected ProtocolHandler handler = new ProtocolHandler(this); 
	
	protected ArrayList<String> lines = new ArrayList<String>();
	
	protected String password; 
	protected String host;
	protected int port;
	
	protected GlobalState globalState;
	
	public void stop() {
		if (this.receiver != null) {
			this.receiver.stopReceiving();
			this.receiver.interrupt();
		}
		
		running = false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(password);
		dest.writeString(host);
		dest.writeInt(port);
	}
	
	public RConProtocolBase() {
	}
	
	public RConProtocolBase(String password, String host, int port) {
		this.host = host;
		this.password = password;
		this.port = port;
	}
	
	@SuppressLint("ParcelCreator")
	public RConProtocolBase(Parcel in) {
		this.password = in.readString();
		this.host = in.readString();
		this.port = in.readInt();
	}
	
	public void start(GlobalState globalState) throws IOException  {
		this.globalState = globalState;
		
		running = true;
	}
	
	public boolean isRunning() {
		return running;
	}	
	
	/**
	 * Get the entire output of the RCon session.
	 */
	public String getOutput() {
		return output;
	}
	
	/**
	 * Add a message to the output. Doesn't add a newline.
	 */
	protected void appendOutput(String message) {
		output += message;
	}
	
	private String output = "";
	
	
	private boolean running = false;
	
	/**
	 * Handles data received by the receiver thread. This needs
	 * to be implemented by the subclass. 
	 */
	public abstract void handlePacket(byte[] data);
	
	/**
	 * Sends a command.
	 */
	public abstract void sendCommand(String line);
	
	/**
	 * Refreshes the connection. 
	 */
	public abstract void refresh();
	
	/**
	 * Logs an RCON message to the console.
	 */
	public void logMessage(String message) {
		if (globalState.getConsoleActivity() != null)
			globalState.getConsoleActivity().appendOutput(message);
		appendOutput(message);
	}
	
	/**
	 * Creates a string from a template string and a value.
	 */
	public abstract String format(String template, Object v);
	
	/**
	 * Populates the protocol options menu.
	 */
	public abstract void populateContextMenu(ContextMenu menu);
}
