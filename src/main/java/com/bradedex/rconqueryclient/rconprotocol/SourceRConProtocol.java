package com.bradedex.rconqueryclient.rconprotocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;

import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.network.HostResolveTask;
import com.bradedex.rconqueryclient.network.PacketReader;
import com.bradedex.rconqueryclient.network.RConProtocolBase;
import com.bradedex.rconqueryclient.network.ReceiverThread;
import com.bradedex.rconqueryclient.network.TcpSendTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;

/**
 * Handles the Source engine RCon protocol.
 * 
 * An auth packet (type 3) is sent first; once the server accepts it,
 * commands are sent as packets of type 2.
 */
public class SourceRConProtocol extends RConProtocolBase{
    
    public static final Parcelable.Creator<SourceRConProtocol> CREATOR = new Parcelable.Creator<SourceRConProtocol>() {
        @Override
        public SourceRConProtocol createFromParcel(Parcel in) {
            return new SourceRConProtocol(in);
        }
        
        @Override
        public SourceRConProtocol[] newArray(int size) {
            return new SourceRConProtocol[size];
        }
    };
    
    private Socket socket;
    
    private boolean loggedIn = false; 
    
//********************************************************************
//inner classes
//********************************************************************
    public class PlayerInfo{
        
        private int slot = 0;
        private int userId = 0;
        private String name = "";
        
        public PlayerInfo(int slot, int userId, String name){
            this.slot = slot;
            this.userId = userId;
            this.name = name;
        }
        
        public String getName(){
            return this.name;
        }
        
        @Override
        public String toString(){
            return name+" {userId="+userId+", slot="+slot+"}";
        }
    }
    
    public class SourcePacketReader implements PacketReader{
        @Override
        public byte[] readPacket(InputStream in) throws IOException {
            // Reads the 4-byte little-endian size prefix, waiting for all four bytes. A negative
            // size is rejected.
            byte[] packetSizeBytes = new byte[4];
            new DataInputStream(in).readFully(packetSizeBytes);
            ByteBuffer buf = ByteBuffer.wrap(packetSizeBytes);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int packetSize = buf.getInt();
            if(packetSize < 0){
                throw new IOException("Invalid packet size "+packetSize);
            }
            
            int available = in.available();
            
            // Polls every 100 ms while timeOut runs from 30 down to 0, which is 31 polls or about
            // 3.1 s, waiting for the declared size to arrive.
            int timeOut = 30;
            while(packetSize > available && timeOut >= 0){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                available = in.available();
                timeOut--;
            }
            
            System.out.println("Packetsize: "+packetSize);
            System.out.println("Available: "+available);
            
            // Reads the whole declared size, waiting for what has not arrived yet, so the next
            // packet starts at its own size prefix.
            byte[] data = new byte[packetSize+4];
            new DataInputStream(in).readFully(data, 4, packetSize);
            
            // Copies the size prefix back into bytes 0-3, so the caller gets the whole packet
            // including its length field.
            ByteBuffer buf1 = ByteBuffer.wrap(data);
            buf1.put(packetSizeBytes[0]);
            buf1.put(packetSizeBytes[1]);
            buf1.put(packetSizeBytes[2]);
            buf1.put(packetSizeBytes[3]);

            return data;
        }
    }
    
    public SourceRConProtocol(Parcel in) {
        super(in);
        
        this.iconResId = R.drawable.cs_logo;
        this.name = "Source RCon";
    }
    
    public SourceRConProtocol(String rConPassword, String host, int rConPort) {
        super(rConPassword, host, rConPort);
        
        this.iconResId = R.drawable.cs_logo;
        this.name = "Source RCon";
    }

    @Override
    public void start(GlobalState globalState) throws IOException {
        super.start(globalState);
        
        InetAddress address = null;
        try {
            // Blocks the calling thread until resolution finishes. Interruption or failure is
            // turned into a bare IOException.
            address = new HostResolveTask().execute(this.host).get();
        } catch (InterruptedException | ExecutionException e1) {
            e1.printStackTrace();
            throw new IOException();
        }
        if(address == null){
            logMessage(globalState.getString(R.string.string_unresolvedHostname)+" "+host);
            throw new IOException("Could not resolve hostname "+host);
        }
        InetSocketAddress socketAddress = new InetSocketAddress(address, port);
        this.socket = new Socket();
        
        logMessage(globalState.getString(R.string.string_rconConnecting)+"\n");
        
        //create and start the listener thread
        receiver = new ReceiverThread(handler, socket, socketAddress, new SourcePacketReader(), 30000);
        // The receiver is started before the auth packet is sent, so a reply can be handled once
        // it arrives.
        receiver.start();
        
        //send auth packet
        sendPacket(3, this.password.getBytes());
    }
    
    @Override
    public void sendCommand(String command) {
        try {       
            sendPacket(2, command.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void handlePacket(byte[] packetData) {
        Logger.log("SourceRConProtocol", "Data received");
        if(packetData == null){
            return;
        }
        // Three 4-byte ints are needed: size, id and type.
        if(packetData.length < 12){
            return;
        }
        
        ByteBuffer buf = ByteBuffer.wrap(packetData);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        
        int packetSize = buf.getInt();
        int messageId = buf.getInt();
        int messageType = buf.getInt();
        
        // The size covers id, type, body and two terminators, so anything below 10 would make the
        // body length negative.
        if(packetSize < 10){
            return;
        }
        
        // For example, a size of 15 gives a 5-byte body. Capping it at remaining() keeps a packet
        // shorter than its size field from throwing.
        byte[] body = new byte[Math.min(packetSize-4-4-2, buf.remaining())];
        buf.get(body);
        
        if(loggedIn){
            String message = new String(body);
            logMessage(message);
            if((message.length() > 20) && (message.startsWith("<slot:userid:\"name\">")) && (globalState.getConsoleActivity() != null)){
                Object[] players = parseUsers(message);
                globalState.getConsoleActivity().updatePlayerList(players);
            }
        }else if(messageType == 2){
            // Before login only the auth response (type 2) counts, not the empty response that
            // comes first: its id -1 is a rejected auth, any other id sets loggedIn.
            if(messageId == -1){
                logMessage(globalState.getString(R.string.string_rconConnectionFailed));
            }else{
                loggedIn = true;
                logMessage(globalState.getString(R.string.string_rconConnectionSuccess));
            }
        }
        
        // Consumes the two trailing null bytes when present. Their values are not used.
        byte[] terminator = new byte[2];
        if(buf.remaining() >= terminator.length){
            buf.get(terminator);
        }
    }
    
    @Override
    public void refresh() {
        sendCommand("users");
    }
    
    public Object[] parseUsers(String input){
        String[] playerInfos = input.split("\n");
        // The first line (the header) and the last line are skipped. For example, 5 lines give 3
        // players.
        PlayerInfo[] players = new PlayerInfo[playerInfos.length-2];
        for(int i=1; i<playerInfos.length - 1; i++){
            String[] usrInfo = playerInfos[i].split(":");
            int slot = 0;
            int userid = 0;
            try{
                // A non-numeric slot or userid is logged and left at 0, and the entry is still
                // added.
                slot = Integer.parseInt(usrInfo[0]);
                userid = Integer.parseInt(usrInfo[1]);
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
            // Only the text between the second and third ':' becomes the name, with its quotes
            // removed.
            players[i-1] = new PlayerInfo(slot, userid, usrInfo[2].replace("\"", ""));
        }
        return players;
    }
    
    @Override
    public void populateContextMenu(ContextMenu menu){
        menu.add("Kick");
    }
    
    @Override
    public String format(String menuString, Object obj){
        String output = null;
        
        // Throws ClassCastException if obj is not a PlayerInfo. Unknown menu entries return null.
        PlayerInfo playerInfo = (PlayerInfo)obj;
        
        if(menuString.equals("Kick")){
            // Quoted so that names containing spaces stay a single argument.
            output = "kick \""+playerInfo.getName()+ "\"";
        }
        return output;
    }

//********************************************************************
//helper methods
//********************************************************************
    /**
     * Sends the given data with the given type to the server.
     * @param messageType the packet type
     * @param data the packet body
     */
    private void sendPacket(int messageType, byte[] data) throws IOException {
        // For a 5-byte body, size = 15 and the buffer is 19 bytes. The buffer is filled exactly by
        // size, id, type, body and two zeros.
        int packetSize = getPacketLength(data.length);
        int packetLength = getPaddedLength(packetSize);
        ByteBuffer buf = ByteBuffer.allocate(packetLength);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(packetSize);
        // The same id is used for every packet. handlePacket reads only the auth response's id.
        int id = 74;
        buf.putInt(id);
        buf.putInt(messageType);
        buf.put(data);  // Include an ASCII command to send
        buf.put((byte)0);  // Null terminator for command
        buf.put((byte)0);  // Extra null terminator
        new TcpSendTask(socket, buf.array()).execute();
    }
    
    /**
     * Gets the length of the packet including the packet size field.
     * @param messageLength the length of the message.
     * @return the real packet length.
     */
    private static int getPaddedLength(int messageLength) {
        return messageLength + 4;
    }

    /**
     * Get the length of the packet without including the packet size field.
     * @param messageLength the message length.
     * @return the packet length.
     */
    private static int getPacketLength(int messageLength) {
        return 4 + 4 + messageLength + 2;
    }

}
