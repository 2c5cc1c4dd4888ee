package com.bradedex.rconqueryclient.network;

import android.os.Handler;
import android.os.Message;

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
		this.owner.get().handlePacket(msg.getData().getByteArray("Data"));
	}
}
