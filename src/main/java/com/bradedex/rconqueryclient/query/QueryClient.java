package com.bradedex.rconqueryclient.query;

import com.bradedex.rconqueryclient.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UDP query client: performs a challenge handshake, then requests the
 * server info and the player list.
 */
public class QueryClient {
    /////////////////////////////////////
    // FIELDS
    /////////////////////////////////////
    private String host;                                    //host to query
    private int port;                                         //port to query on
    private InetSocketAddress address;                // resolved address
    private Map<String, String> info;             //server info key/values
    private String[] players;                          //player names
    
    /////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////    
    public QueryClient(String host, int port) {        
        this.host = host;
        this.port = port;
    }//END METHOD
    
    /**
     * Resolves host and port again on every call, then runs the whole exchange on a fresh socket.
     */
    public void execute() throws IOException
    {
        address = new InetSocketAddress(host, port);
        fetchResponse();
    }//END METHOD
        
    //got the info, if there is one
    public Map<String, String> getInfo() {
        // Stays null until execute() has parsed an info reply.
        if (info == null)
            throw new IllegalStateException("Query has not been sent yet!");
        else return info;
    }//END METHOD
    
    //Got the ...Players
    public String[] getPlayers() {
        if (players == null)
            throw new IllegalStateException("Query has not been sent yet!");
        else return players;
    }//END METHOD    
    
    
    private void fetchResponse() throws IOException
    {    
        InetSocketAddress requestAddrese = address;
        if( address.getPort() == 0 ) requestAddrese = new InetSocketAddress( address.getAddress(), address.getPort() );
        System.out.println( requestAddrese );
            
        // Closed in the finally block, including after a receive timeout or a parse failure.
        DatagramSocket socket = new DatagramSocket();
        
        try 
        {
            //10 KB receive buffer
            byte[] buffer = new byte[ 10240 ]; 
            
            //set 5 sec timeout on the socket used for the query
            socket.setSoTimeout(5000);

            // Send challenge request, get challenge key
            sendIntPacket(socket, requestAddrese, 0xfe, 0xfd, 0x09, 0x01, 0x01 , 0x01, 0x01);
            int keyLen = receivePacket(socket, buffer).getLength();            
            byte[] key = new byte[11];           
            int off = 5;                                         //challenge key contained in bytes 5-15
            // Copies up to 11 bytes from offset 5, stopping at the first zero byte or the end of
            // the packet. Unfilled bytes stay zero, and trim() strips them. A non-numeric token
            // makes parseInt throw NumberFormatException.
            for (int i = 0; i < key.length && off < keyLen && buffer[off] != 0; i++)
                key[i] = buffer[off++];

            // Parse challenge key into an int, split to 4 bytes
            int challenge = Integer.parseInt(new String(key).trim());
            // Big-endian split. sendIntPacket keeps only the low byte of each part, so 0x12345678
            // is sent as 0x12, 0x34, 0x56, 0x78.
            int c1 = (challenge >> 24), c2 = (challenge >> 16), c3 = (challenge >> 8), c4 = (challenge);

            // Send info request
            sendIntPacket(socket, requestAddrese, 0xfe, 0xfd, 0x00, 0x01, 0x01, 0x01, 0x01, c1, c2, c3, c4, 0, 0, 0, 0);

            // Read out the data into the buffer, and move the cursor into the buffer 5 bytes
            int len = receivePacket(socket, buffer).getLength();
            
            // Read the info into a typesafe map
            info = new HashMap<String, String>();
            // readString advances before reading, so the first string starts at offset 6.
            AtomicInteger cursor = new AtomicInteger(5);
            
            while (cursor.get() < len) {
              String name = readString(buffer, cursor);
              // An empty key ends the key/value section.
              if (name.length() == 0)
                break;
              String value = readString(buffer, cursor);
              // A repeated key overwrites the earlier value.
              info.put(name, value);
            }
            
            //Skip the separator string before the player list
            readString(buffer, cursor);

            //Read the player names into a set
            Set<String> pl = new HashSet<>();

            // Empty names are skipped. Duplicates collapse in the set, so arrival order is not
            // kept.
            while (cursor.get() < len) {
              String p = readString(buffer, cursor);
              if (p.length() > 0)
                pl.add(p);
            }

            // A reply with no players still gives an empty, non-null array.
            players = pl.toArray(new String[pl.size()]);
        
        } finally {
        socket.close();
        }        
        
    }//END METHOD    
    
    /**
     * Throws before sending anything when the host name did not resolve.
     */
    private static final void sendPacket(DatagramSocket socket, InetSocketAddress addr, byte... data) throws IOException 
    {
        InetAddress address = addr.getAddress();
        if( address == null ) 
          throw new IOException( "Destination socket address is null (unresolved hostname)" );
        socket.send(new DatagramPacket(data, data.length, address, addr.getPort()));
    }//END METHOD

    /**
     * Each int is cut to its low 8 bits, so 0xfe and 0x1fe both send 0xfe.
     */
    private static final void sendIntPacket(DatagramSocket socket, InetSocketAddress addr, int... data) throws IOException 
    {
        int i = 0;
        byte[] buf = new byte[data.length];
        for (int d : data)
          buf[i++] = (byte) (d & 0xFF);
        sendPacket(socket, addr, buf);
    }//END METHOD
    
    /**
     * Fills the caller's buffer, so a datagram longer than 10240 bytes is truncated. Blocks until
     * the socket timeout, then throws SocketTimeoutException.
     */
    private static final DatagramPacket receivePacket(DatagramSocket socket, byte[] buffer) throws IOException 
    {    
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return packet;
    }//END METHOD
    
    //reads a zero-terminated string starting after the cursor
    private static final String readString(byte[] buffer, AtomicInteger cursor) 
    {
        // Skips the byte under the incoming cursor, which is the previous terminator. The cursor
        // is left on the next zero byte or at the buffer end. Bytes are decoded with the platform
        // default charset.
        int start = cursor.incrementAndGet();
        while (cursor.get() < buffer.length && buffer[cursor.get()] != 0)
          cursor.incrementAndGet();
        return new String( Logger.copyRange(buffer, start, cursor.get()));
    }
    
    
}
