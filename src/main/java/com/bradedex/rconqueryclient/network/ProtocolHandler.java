package com.bradedex.rconqueryclient.network;

import android.os.Handler;
import android.os.Message;

import com.bradedex.rconqueryclient.R;

import java.lang.ref.WeakReference;

/**
 * Handles a received packet and passes it to the protocol. Holds only a weak
 * reference to the RConProtocolBase so that the handler doesn't keep it alive. 
 */
public class ProtocolHandler extends Handler {
	
	WeakReference<RConProtocolBase> owner = null;
	
	public ProtocolHandler(RConProtocolBase owner) {
		this.owner = new WeakReference<RConProtocolBase>(owner);
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// A protocol already collected gets nothing
		RConProtocolBase protocol = this.owner.get();
		if (protocol == null) {
			return;
		}
		if (msg.what == ReceiverThread.CONNECTION_FAILED) {
			// It is stopped, so that opening its console again connects anew
			protocol.logMessage(protocol.globalState.getString(R.string.string_rconConnectionIOException) + "\n");
			protocol.stop();
			return;
		}
		protocol.handlePacket(msg.getData().getByteArray("Data"));
	}
}
