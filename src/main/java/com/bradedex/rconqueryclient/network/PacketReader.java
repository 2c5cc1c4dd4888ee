/*
 * Reads one whole packet from a stream; ReceiverThread uses it to frame TCP data.
 */
package com.bradedex.rconqueryclient.network;

import java.io.IOException;
import java.io.InputStream;

public interface PacketReader {
	public byte[] readPacket(InputStream stream) throws IOException; 
}
