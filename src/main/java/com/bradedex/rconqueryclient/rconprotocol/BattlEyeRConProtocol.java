/*
 * Speaks a UDP remote-console protocol. Each packet starts with bytes 0x42 0x45, a CRC32 of the
 * rest and 0xFF, followed by a one-byte type: 0 for login, 1 for commands and 2 for server
 * messages. start opens a DatagramSocket, starts a ReceiverThread on it, sends the password as a
 * login packet, and launches a task that logs a timeout if no accepted login reply has arrived
 * five seconds later. Commands carry a one-byte sequence number, and server messages are
 * acknowledged by echoing their sequence byte. Command replies that begin with the player-list
 * header are parsed into BattlEyePlayerInfo entries for the console activity, and the host is
 * resolved again for every packet sent.
 */
package com.bradedex.rconqueryclient.rconprotocol;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;

import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.network.DatagramSendTask;
import com.bradedex.rconqueryclient.network.HostResolveTask;
import com.bradedex.rconqueryclient.network.ReceiverThread;
import com.bradedex.rconqueryclient.network.RConProtocolBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;

public class BattlEyeRConProtocol extends RConProtocolBase
{
	private final byte loginType = 0x00;
	private final byte commandType = 0x01;
	private final byte messageType = 0x02;
	/**
	 * The next command sequence byte, prefixed to each command body; it runs 0x00 to 0xFF and then
	 * returns to 0x00.
	 */
	private byte sequence = 0x00;
	/**
	 * Set only by a login reply whose result byte is 1. It is read by the login wait task and by
	 * handlePacket when a packet starts with a zero byte.
	 */
	private boolean loggedIn = false;
	private DatagramSocket socket = null;

	public BattlEyeRConProtocol(String password, String host, int port)
	{
		super(password, host, port);
		this.iconResId = R.drawable.arma2_logo;
		this.name = "BattlEye RCon";
	}

	public BattlEyeRConProtocol(Parcel in)
	{
		super(in);
		this.iconResId = R.drawable.arma2_logo;
		this.name = "BattlEye RCon";
	}

	public boolean isLoggedIn()
	{
		return this.loggedIn;
	}

	@Override
	public void start(GlobalState state) throws IOException
	{
		super.start(state);

		// Send the login packet
		this.socket = new DatagramSocket();
		byte[] bytes = this.password.getBytes();

		// The receiver starts before the login packet goes out on the same socket.
		this.receiver = new ReceiverThread(this.handler, this.socket, 30000);
		this.receiver.start();

		this.sendPacket(this.loginType, bytes);

		this.logMessage(state.getString(R.string.string_rconConnecting) + "\n");

		BattlEyeLoginWaitTask loginWaitTask = new BattlEyeLoginWaitTask();
		// Only the first argument is used, by waitForLogin.
		loginWaitTask.execute(this, null, this);
	}

	@Override
	public void handlePacket(byte data[])
	{
    	Logger.log("BattlEyeRConProtocol", "Data Received");
    	
		// A packet whose first byte is zero gets an empty command in reply while logged in; before
		// login it logs the connecting text and stops the protocol.
		if (data != null && data[0] == 0x00)
		{
			if (isLoggedIn())
			{
				sendCommand("");
			}
			else
			{
				this.logMessage(this.globalState.getString(R.string.string_rconConnecting) + "\n");
				this.stop();
			}
        	return;
		}
 
		ByteBuffer byteBuffer;
		try
		{
			// Parse the header
			byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// These reads skip the two marker bytes, the 4-byte checksum and the 0xFF byte,
			// leaving the type byte next.
			byteBuffer.get();
			byteBuffer.get();
			byteBuffer.getInt();
			byteBuffer.get();
			byte type = byteBuffer.get();

			// Parse login result
			if (type == this.loginType)
			{
				Logger.log("BattlEyeRConProtocol", "Login packet");

				// Login result byte: 0 means rejected and 1 accepted; any other value changes
				// nothing.
				byte value = byteBuffer.get();
				if (value == 0x00)
				{
					this.logMessage(this.globalState.getString(R.string.string_rconConnectionFailed) + "\n");
				}
				else if (value == 0x01)
				{
					this.logMessage(this.globalState.getString(R.string.string_rconConnectionSuccess) + "\n");
					this.loggedIn = true;
				}
			}

			// Parse command result
			if (type == this.commandType)
			{
				Logger.log("BattlEyeRConProtocol", "Command packet");

				// This skips the sequence byte. value is the first byte after it, so the text read
				// below starts one byte later, which is why the header check omits the leading
				// letter; when value is zero nothing is logged.
				byteBuffer.get();
				byte value = byteBuffer.get();
				if (value != 0x00)
				{
			    	String commandData = new String("");
			    	// Reads from the current position up to and including the index that
			    	// Logger.lastNonZeroIndex returns for the whole packet.
			    	byte[] data2 = new byte[Logger.lastNonZeroIndex(data) - byteBuffer.position() + 1];
					byteBuffer.get(data2);
					commandData += new String(data2);
			    	
					// Check if this is the player list and update the activity if it is
					final String playersCommandHeader = "layers on server:";
					// The header is compared case-insensitively against the start of the text.
					if (commandData.length() >= playersCommandHeader.length() &&
						commandData.substring(0,  playersCommandHeader.length()).equalsIgnoreCase(playersCommandHeader))
					{
						if (globalState.getConsoleActivity() != null)
						{
							Object players[] = parsePlayers(commandData);
							globalState.getConsoleActivity().updatePlayerList(players);
						}
					}
			    	
					logMessage(commandData);
				}
			}

			// Parse message
			if (type == this.messageType)
			{
				Logger.log("BattlEyeRConProtocol", "Message packet");

				byte value[] = new byte[1];
				// The server message's sequence byte, echoed back below in a type 2 packet.
				value[0] = byteBuffer.get();
		    	String messageData = new String("");
		    	byte[] data2 = new byte[Logger.lastNonZeroIndex(data) - byteBuffer.position() + 1];
				byteBuffer.get(data2);
				messageData += new String(data2);

				try
				{
					this.sendPacket(this.messageType, value);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				logMessage(messageData);
			}
		}
		catch (BufferUnderflowException exception)
		{
			exception.printStackTrace();
			return;
		}

    	Logger.log("BattlEyeRConProtocol", Logger.toHexString(data));
	}

	/**
	 * Skips to just past the line of 50 dashes; the +51 also drops the character after it. The
	 * player count comes from the last line: for "(3 players in total)" the text between '(' and
	 * the first space gives 3. Each of the first count lines is split on runs of spaces into
	 * number, address, ping, guid and name, and tokens past the fifth are not read.
	 */
	public Object[] parsePlayers(String data)
	{
		// Remove first unneeded parts of string
		final String listHeader = "--------------------------------------------------";
		data = data.substring(data.indexOf(listHeader) + 51);

		// Get the segmented lines
		String segmentedData[] = data.split("\n");
		String countString = segmentedData[segmentedData.length - 1];
		int count = Integer.parseInt(countString.substring(countString.indexOf("(") + 1, countString.indexOf(" ")));
		BattlEyePlayerInfo players[] = new BattlEyePlayerInfo[count];

		// Parse players
		for (int i = 0; i < count; i++)
		{
			String playerInfo[] = segmentedData[i].split(" +");
			players[i] = new BattlEyePlayerInfo(
					playerInfo[0].trim(),
					playerInfo[1].trim(),
					playerInfo[2].trim(),
					playerInfo[3].trim(),
					playerInfo[4].trim());
		}

		return players;
	}

	@Override
	public void refresh()
	{
		// The reply starts with the player-list header, so handlePacket routes it to parsePlayers.
		this.sendCommand("players");
	}

	@Override
	public void sendCommand(String command)
	{
		// The body is the sequence byte followed by the command bytes; the sequence advances even
		// when sending fails.
		byte[] bytes = command.getBytes();
		byte[] newBytes = new byte[bytes.length + 1];
		newBytes[0] = this.sequence;
		for (int i = 0; i < bytes.length; i++)
		{
			newBytes[i + 1] = bytes[i];
		}
		// Example: after 0xFF the next sequence is 0x00, and after 0x05 it is 0x06.
		this.sequence = this.sequence == (byte)0xff ? 0x00 : (byte)(this.sequence + 1);

		try
		{
			this.sendPacket(this.commandType, newBytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void sendPacket(byte type, byte data[]) throws IOException
	{
		// Header
		byte[] bytes = new byte[0x06];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Marker bytes 0x42 0x45, followed by the 4-byte checksum slot.
		byteBuffer.put((byte)0x42);
		byteBuffer.put((byte)0x45);

		// Create message
		byte[] data2 = new byte[2 + data.length];
		ByteBuffer byteBuffer2 = ByteBuffer.wrap(data2);
		byteBuffer2.order(ByteOrder.LITTLE_ENDIAN);
		// The checksummed part: 0xFF, the type byte, then the payload.
		byteBuffer2.put((byte)0xff).put(type).put(data);

		// Calculate checksum
		CRC32 crc32 = new CRC32();
    	crc32.update(data2, 0, data2.length);
    	// The CRC32 value is a long, and only its low 32 bits are written little-endian, so a CRC
    	// of 0xAABBCCDD goes out as DD CC BB AA.
    	byteBuffer.putInt(extractLowInt(crc32.getValue()));

		// Combine packet
		byte[] packet = new byte[bytes.length + data2.length];
		ByteBuffer byteBuffer3 = ByteBuffer.wrap(packet);
		byteBuffer3.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer3.put(bytes).put(data2);

		// Resolve the hostname
		InetAddress resolvedHost = null;
		try
		{
			// Resolved on every send by blocking on the resolve task; a null result is logged
			// before the IOException.
			resolvedHost = new HostResolveTask().execute(this.host).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
			throw new IOException();
		}
		if (resolvedHost == null)
		{
			this.logMessage(this.globalState.getString(R.string.string_unresolvedHostname) + " " + this.host);
			throw new IOException("Could not resolve hostname " + this.host);
		}

		// Send the packet
		DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, resolvedHost, this.port);
		(new DatagramSendTask(this.socket, datagramPacket)).execute((Void)null);
	}

	/**
	 * Writes the long big-endian into eight bytes and returns the second four, which are the low
	 * 32 bits: for 0x00000000AABBCCDD that is 0xAABBCCDD.
	 */
	private int extractLowInt(long val)
	{
		final byte[] bytes = new byte[Long.SIZE / Byte.SIZE];
		ByteBuffer.wrap(bytes).putLong(val);

		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.getInt();
		return byteBuffer.getInt();
	}

	public class BattlEyePlayerInfo
	{
		/**
		 * Number and ping stay 0 when their text does not parse as an int.
		 */
		public BattlEyePlayerInfo(String id, String ip, String ping, String guid, String name)
		{
			this.address = ip;
			this.guid = guid;
			this.name = name;

			try
			{
				this.number = Integer.parseInt(id);
			}
			catch (NumberFormatException exception)
			{
				exception.printStackTrace();
			}
			try
			{
				this.ping = Integer.parseInt(ping);
			}
			catch (NumberFormatException exception)
			{
				exception.printStackTrace();
			}
		}

		public int getNumber()
		{
			return this.number;
		}

		@Override
		public String toString()
		{
			return this.name + " {number=" + this.number +
					", ping=" + this.ping +
					", address='" + this.address + '\'' +
					", guid='" + this.guid + '\'' + '}';
		}

		private int number = 0;
		private int ping = 0;
		private String address = "";
		private String guid = "";
		private String name = "";
	}

	/**
	 * Sleeps five seconds off the UI thread; then, in onPostExecute on the UI thread, it logs a
	 * timeout through the protocol if login has still not succeeded.
	 */
	public class BattlEyeLoginWaitTask extends AsyncTask<BattlEyeRConProtocol, Void, BattlEyeRConProtocol>
	{
		@Override
		protected BattlEyeRConProtocol doInBackground(BattlEyeRConProtocol... params)
		{
			return this.waitForLogin(params);
		}

		@Override
		protected void onPostExecute(BattlEyeRConProtocol protocol)
		{
			this.checkLoginResult(protocol);
		}

		protected BattlEyeRConProtocol waitForLogin(BattlEyeRConProtocol... params)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return params[0];
		}

		protected void checkLoginResult(BattlEyeRConProtocol protocol)
		{
			super.onPostExecute(protocol);
			if (!protocol.isLoggedIn())
			{
				protocol.onLoginTimeout();
			}
		}
	}

	public void onLoginTimeout()
	{
		this.logMessage(this.globalState.getString(R.string.string_rconConnectionTimeout));
	}

	@Override
	public void populateContextMenu(ContextMenu menu)
	{
		menu.add("Say");
		menu.add("Kick");
		menu.add("Ban");
	}

	@Override
	public String format(String action, Object info)
	{
		// info must be a BattlEyePlayerInfo, and commands use its number, so player 3 gives "kick
		// 3". "Say" yields "say 3 " with nothing after the space, and unknown actions give null.
		BattlEyePlayerInfo playerInfo = (BattlEyePlayerInfo)info;

		if (action.equals("Say"))
		{
			return "say " + playerInfo.getNumber() + " ";
		}
		else if (action.equals("Kick"))
		{
			return "kick " + playerInfo.getNumber();
		}
		else if (action.equals("Ban"))
		{
			return "ban " + playerInfo.getNumber() + " 60 Banned by Admin from Android device (Query Commander)";
		}

		return null;
	}

    /**
     * The Parcel constructor leaves socket, sequence and login state at their initial values, so
     * start must be called again.
     */
    @SuppressWarnings("unchecked")
	public static final Parcelable.Creator<BattlEyeRConProtocol> CREATOR = new Parcelable.Creator()
    {
        public BattlEyeRConProtocol fromParcel(Parcel in)
        {
            return new BattlEyeRConProtocol(in);
        }

        public BattlEyeRConProtocol[] newProtocolArray(int size)
        {
            return new BattlEyeRConProtocol[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return this.fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return this.newProtocolArray(size);
        }
    };
}
