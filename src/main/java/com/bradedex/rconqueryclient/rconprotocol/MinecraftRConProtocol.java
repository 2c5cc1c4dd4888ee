/*
 * Speaks a length-prefixed, little-endian TCP remote-console protocol in which every outgoing
 * packet carries an increasing request id. start resolves the host, hands a new socket and the
 * address to a ReceiverThread, sends the password as a type 3 packet, and launches a task that
 * logs a timeout if login has not succeeded five seconds later. handlePacket accepts only replies
 * whose id equals the last id sent. An empty type 2 body marks login, and type 0 text is logged;
 * when it is the online-players line, it is also split into names for the console activity.
 * Commands go out only while logged in, and format builds per-player commands from those names.
 */
package com.bradedex.rconqueryclient.rconprotocol;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;

import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.network.HostResolveTask;
import com.bradedex.rconqueryclient.network.ReceiverThread;
import com.bradedex.rconqueryclient.network.RConProtocolBase;
import com.bradedex.rconqueryclient.network.TcpSendTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;

public class MinecraftRConProtocol extends RConProtocolBase
{
	private final String logTag = "MinecraftRConProtocol";
	private Socket socket = null;
	/**
	 * The id for the next outgoing packet, incremented by sendPacket; a reply is accepted only
	 * when it carries the id of the most recent packet.
	 */
	private int requestId = 0;
	/**
	 * Set by an empty type 2 reply; cleared by an id mismatch or a failed command send.
	 */
	private boolean loggedIn = false;

	public MinecraftRConProtocol(String password, String host, int port)
	{
		super(password, host, port);
		this.iconResId = R.drawable.minecraft_logo;
		this.name = "Minecraft RCon";
	}

	public MinecraftRConProtocol(Parcel in)
	{
		super(in);
		this.iconResId = R.drawable.minecraft_logo;
		this.name = "Minecraft RCon";
	}

	public boolean isLoggedIn()
	{
		return this.loggedIn;
	}

	@Override
	public void start(GlobalState state) throws IOException
	{
		super.start(state);

		// Resolve the hostname
		InetAddress resolvedHost = null;
		try
		{
			resolvedHost = new HostResolveTask().execute(this.host).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
			throw new IOException();
		}
		if (resolvedHost == null)
		{
			this.logMessage(state.getString(R.string.string_unresolvedHostname) + " " + this.host);
			throw new IOException("Could not resolve hostname " + this.host);
		}

		InetSocketAddress address = new InetSocketAddress(resolvedHost, this.port);

		// Initialize the socket connection
		this.socket = new Socket();
		this.receiver = new ReceiverThread(this.handler, this.socket, address, 30000);
		this.receiver.start();

		// On a fresh instance the login packet takes requestId 0, so its reply must carry id 0.
		this.sendPacket(3, this.password.getBytes());

		this.logMessage(state.getString(R.string.string_rconConnecting) + "\n");

		MinecraftLoginWaitTask loginWaitTask = new MinecraftLoginWaitTask();
		loginWaitTask.execute(this, null, this);
	}

	@Override
	public void sendCommand(String command)
	{
		// Commands are dropped silently before login, and a send failure marks the connection
		// lost.
		if (this.loggedIn)
		{
			try
			{
				this.sendPacket(2, command.getBytes());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.loggedIn = false;
				this.globalState.getConsoleActivity().appendOutput(this.globalState.getString(R.string.string_rconConnectionLost) + "\n");
			}
		}
	}

	@Override
	public void handlePacket(byte data[])
	{
		if (data.length == 1 && data[0] == 0)
		{
			return;
		}

		// Frames shorter than the three 4-byte header ints are ignored.
		if (data.length < 12)
		{
			return;
		}

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		int size = buffer.getInt();
		int id = buffer.getInt();
		int type = buffer.getInt();

		// Read the body
		int bodyLen = size - 4 - 4 - 2;
		// size counts id, type, body and two zeros, so size 13 gives a 3-byte body; a negative or
		// over-long length drops the packet.
		if (bodyLen < 0 || bodyLen > buffer.remaining())
		{
			return;
		}
		byte body[] = new byte[bodyLen];
		buffer.get(body);

		// Any reply that is not to the last packet sent is treated as a lost connection. Because
		// requestId advances on every send, a reply to an earlier packet that arrives after a
		// newer send also lands here.
		if (id != this.requestId - 1)
		{
			this.logMessage(this.globalState.getString(R.string.string_rconConnectionLost));
			this.loggedIn = false;
		}
		else if (type == 2)
		{
			// An empty type 2 packet means we have logged in
			if (body.length == 0)
			{
				this.logMessage(this.globalState.getString(R.string.string_rconConnectionSuccess) + "\n");
				this.loggedIn = true;
			}
		}
		else if (type == 0)
		{
			// The appended newline lets (?s:.+) below match even when no names follow the colon.
			String response = new String(body) + "\n";

			if (response.matches("There are \\d+\\/\\d+\\ players online:(?s:.+)"))
			{
				if (this.globalState.getConsoleActivity() != null)
				{
					Object players[] = parsePlayers(response);
					this.globalState.getConsoleActivity().updatePlayerList(players);
				}
			}

			this.logMessage(response);
		}
	}

	/**
	 * Example: "There are 2/20 players online:Alex, Steve\n" gives ["Alex", "Steve"], and with
	 * only whitespace after the colon the result is empty. It returns Strings, which format casts
	 * back.
	 */
	public Object[] parsePlayers(String input)
	{
		// Split the part after ':' by ', '; with no players nothing follows it
		String strPlayers = input.substring(input.indexOf(":") + 1);
		String[] strPlayerList = strPlayers.trim().isEmpty() ? new String[0] : strPlayers.split(", ");
		// Remove leading or trailing whitespace
		for (int i = 0; i < strPlayerList.length; i++)
		{
			strPlayerList[i] = strPlayerList[i].trim();
		}

		return strPlayerList;
	}

	@Override
	public void refresh()
	{
		// The reply to "list" is recognised by its text in handlePacket, not by its id.
		this.sendCommand("list");
	}

	private void sendPacket(int type, byte[] body) throws IOException
	{
		// Size of packet = id + type + body + sizeof(null) + sizeof(empty string)
		// Note: Size doesn't include size attribute
		int packetSize = 4 + 4 + body.length + 1 + 1;

		// Write the packet
		byte[] packet = new byte[4 + 4 + 4 + body.length + 1 + 1];
		ByteBuffer buffer = ByteBuffer.wrap(packet);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Example: body "abc" gives size 13 in a 17-byte frame, since the size excludes its own 4
		// bytes.
		buffer.putInt(packetSize);
		buffer.putInt(this.requestId);
		buffer.putInt(type);
		buffer.put(body);
		// Null terminate the packet
		buffer.put((byte)0).put((byte)0);

		// Increment packet counter
		this.requestId += 1;

		// Send the packet
		(new TcpSendTask(this.socket, buffer.array())).execute((Void)null);
	}

	/**
	 * Sleeps five seconds in the background, then on the UI thread logs a timeout if the protocol
	 * is still not logged in.
	 */
	public class MinecraftLoginWaitTask extends AsyncTask<MinecraftRConProtocol, Void, MinecraftRConProtocol>
	{
		@Override
		protected MinecraftRConProtocol doInBackground(MinecraftRConProtocol... params)
		{
			return this.waitForLogin(params);
		}

		@Override
		protected void onPostExecute(MinecraftRConProtocol protocol)
		{
			this.checkLoginResult(protocol);
		}

		protected MinecraftRConProtocol waitForLogin(MinecraftRConProtocol... params)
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

		protected void checkLoginResult(MinecraftRConProtocol protocol)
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
		menu.add("Give");
		menu.add("Op");
		menu.add("Deop");
		menu.add("Kill");
		menu.add("Kick");
		menu.add("Ban");
	}

	@Override
	public String format(String action, Object info)
	{
		// info must be a String name from parsePlayers; "give" adds only the name, and unknown
		// actions return null.
		String playerName = (String)info;

		if (action.equals("Give"))
		{
			return "give " + playerName;
		}
		else if (action.equals("Op"))
		{
			return "op " + playerName;
		}
		else if (action.equals("Deop"))
		{
			return "deop " + playerName;
		}
		else if (action.equals("Kill"))
		{
			return "kill " + playerName;
		}
		else if (action.equals("Kick"))
		{
			return "kick " + playerName + " Kicked by Admin from Android device (Game Server Commander)";
		}
		else if (action.equals("Ban"))
		{
			return "ban " + playerName + "  Banned by Admin from Android device (Game Server Commander)";
		}

		return null;
	}

    /**
     * The Parcel constructor leaves socket, requestId and login state at their initial values, so
     * start must be called again.
     */
    @SuppressWarnings("unchecked")
	public static final Parcelable.Creator<MinecraftRConProtocol> CREATOR = new Parcelable.Creator()
    {
        public MinecraftRConProtocol fromParcel(Parcel in)
        {
            return new MinecraftRConProtocol(in);
        }

        public MinecraftRConProtocol[] newProtocolArray(int size)
        {
            return new MinecraftRConProtocol[size];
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
