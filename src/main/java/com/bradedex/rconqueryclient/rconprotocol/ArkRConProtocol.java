/*
 * Speaks a length-prefixed, little-endian TCP remote-console protocol. start resolves the host,
 * hands a new socket to a ReceiverThread and sends a type 3 login packet with id 74. Incoming
 * frames arrive in handlePacket(byte[]), which strips the 12-byte header and dispatches on type
 * and id. A type 2 reply with id 74 marks login and starts a Timer that sends "getchat" with id
 * 251 every 20 seconds. refresh sends "listplayers" with id 250, and type 0 replies tagged 250
 * become ArkPlayerInfo entries for the console activity, while other text is logged; format turns
 * context-menu actions into commands using the chosen player's steamId.
 */
package com.bradedex.rconqueryclient.rconprotocol;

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
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class ArkRConProtocol extends RConProtocolBase
{
	private Socket socket = null;
	/**
	 * Created in both constructors, so the cancel in the login handler always has an instance to
	 * act on.
	 */
	private Timer timer = null;
	/**
	 * Tracks the last login reply: true after id 74, false after id -1.
	 */
	private boolean connected = false;

	public ArkRConProtocol(String password, String host, int port)
	{
		super(password, host, port);
		this.iconResId = R.drawable.arkse_logo;
		this.name = "Ark RCon";
		this.timer = new Timer();
	}

	public ArkRConProtocol(Parcel in)
	{
		super(in);
		this.iconResId = R.drawable.arkse_logo;
		this.name = "Ark RCon";
		this.timer = new Timer();
	}

	@Override
	public void start(GlobalState state) throws IOException
	{
		super.start(state);

		// Resolve the hostname
		InetAddress resolvedHost = null;
		try
		{
			// Runs the resolve task and blocks on get() until it finishes; an interruption or a
			// failure inside the task is rethrown as a plain IOException.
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

		// Start listening for packets
		this.logMessage(state.getString(R.string.string_rconConnecting) + "\n");
		// The no-argument Socket starts unconnected; the receiver gets it together with the target
		// address and this object's handler.
		this.receiver = new ReceiverThread(this.handler, this.socket, address, 5000);
		this.receiver.start();

		// The login packet uses id 74, the same value as the 0x4a that the type 2 reply handler
		// checks for.
		this.sendPacket(3, 74, this.password.getBytes());
	}

	@Override
	public void sendCommand(String command)
	{
		try
		{
			// User commands all carry id 1, so their replies fall through to the plain logging in
			// the type 0 branch; send failures are only printed.
			this.sendPacket(2, 1, command.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void handlePacket(byte data[])
	{
		// 14 bytes is the smallest frame: three 4-byte header ints plus the two trailing zero
		// bytes.
		if (data == null || data.length < 14)
		{
			return;
		}

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		int size = buffer.getInt();
		int id = buffer.getInt();
		int type = buffer.getInt();

		// Read the body
		int bodyLen = Math.max(size - 8 - 2, 0);
		// The size field counts id, type, body and the two trailing zeros, so size 15 leaves a
		// 5-byte body. A body longer than what arrived drops the packet, and max() keeps an
		// undersized size from giving a negative length.
		if (bodyLen > buffer.remaining())
		{
			return;
		}
		byte body[] = new byte[bodyLen];
		buffer.get(body);

		// Handle the packet
		this.handlePacket(id, type, body);
	}

	@Override
	public void refresh()
	{
		// Id 250 tags the reply so that handlePacket routes it to parsePlayers.
		this.sendCommandWithId("listplayers", 250);
	}

	/**
	 * Expects one line per player, shaped like "0. Name, id". For that line the index is 0, the
	 * name is " Name" and the id is " id", because only the whole line is trimmed. A line whose
	 * number fails to parse keeps index -1, and the result is cut to the lines that held a player.
	 */
	public Object[] parsePlayers(String input)
	{
		if (input.equalsIgnoreCase("no players connected"))
		{
			return new Object[0];
		}
		
		// Explode by new line
		String segmentedInput[] = input.split("\n");
		ArkPlayerInfo players[] = new ArkPlayerInfo[segmentedInput.length];
		int count = 0;
	
		// Loop through segemented input
		for (int i = 0; i < players.length; i++)
		{
			// Remove leading or trailing whitespace
			segmentedInput[i] = segmentedInput[i].trim();

			// Extract player index
			int index = -1;
			int indexEndLoc = segmentedInput[i].indexOf('.');
			int nameEndLoc = segmentedInput[i].indexOf(',');
			// A line without "index. name, id", such as an empty reply, is no player
			if (indexEndLoc == -1 || nameEndLoc < indexEndLoc)
			{
				continue;
			}

			try
			{
				index = Integer.parseInt(segmentedInput[i].substring(0, indexEndLoc));
			}
			catch (NumberFormatException exception)
			{
				exception.printStackTrace();
			}

			// Extract player name and steam id
			String playerName = segmentedInput[i].substring(indexEndLoc+1, nameEndLoc);
			String playeridString = segmentedInput[i].substring(nameEndLoc+1, segmentedInput[i].length());

			// Construct the player info and add it to the array
			players[count++] = new ArkPlayerInfo(index, playerName, playeridString);
		}

		return Arrays.copyOf(players, count);
	}

	@Override
	public void populateContextMenu(ContextMenu menu)
	{
		menu.add("BanPlayer");
		menu.add("KickPlayer");
		menu.add("AllowPlayerToJoinNoCheck");
		menu.add("DisallowPlayerToJoinNoCheck");
	}

	@Override
	public String format(String action, Object info)
	{
		// The cast throws ClassCastException unless info is an ArkPlayerInfo; an action not added
		// by populateContextMenu yields null.
		ArkPlayerInfo playerInfo = (ArkPlayerInfo)info;

		if (action.equals("BanPlayer"))
		{
			return "BanPlayer " + playerInfo.steamId;
		}
		else if (action.equals("KickPlayer"))
		{
			return "KickPlayer " + playerInfo.steamId;
		}
		else if (action.equals("AllowPlayerToJoinNoCheck"))
		{
			return "AllowPlayerToJoinNoCheck " + playerInfo.steamId;
		}
		else if (action.equals("DisallowPlayerToJoinNoCheck"))
		{
			return "DisallowPlayerToJoinNoCheck " + playerInfo.steamId;
		}

		return null;
	}

	private void handlePacket(int id, int type, byte data[])
	{
		// Type 2 is the login reply: id 74 on success, -1 on failure, and any other id is ignored.
		if (type == 0x02)
		{
			if (id == 0x4a)
			{
				this.connected = true;

				this.logMessage(this.globalState.getString(R.string.string_rconConnectionSuccess));

				// A new login replaces the chat poll of an earlier one
				this.timer.cancel();
				// A cancelled Timer cannot schedule again, so a fresh one is needed here.
				this.timer = new Timer();
				TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						sendCommandWithId("getchat", 251);
					}
				};

				// The first poll runs 1 ms after scheduling, then every 20000 ms.
				this.timer.schedule(timerTask, 1, 20000);
			}
			else if (id == -1)
			{
				this.connected = false;
				this.logMessage(this.globalState.getString(R.string.string_rconConnectionFailed));
			}
		}
		else if (type == 0)
		{
			// Type 0 carries command output, decoded with the platform default charset.
			String response = new String(data);

			// Filter out Keep Alive
			if (!response.equals("Keep Alive"))
			{
				// Player-list replies are parsed here and still logged below.
				if (id == 250)
				{
					if (this.globalState.getConsoleActivity() != null)
					{
						Object players[] = parsePlayers(response.trim());
						this.globalState.getConsoleActivity().updatePlayerList(players);
					}
				}
				// Filter out garbage chat message returned every 20 seconds by getchat
				else if (id == 251 && response.trim().equals("Server received, But no response!!"))
				{
					return;
				}

				this.logMessage(response.trim() + "\n");
			}
		}
		else
		{
			this.logMessage("[DEBUG] Received response type " + type);
		}
	}

	/**
	 * Works like sendCommand but takes a caller-chosen id so that replies can be told apart: 250
	 * for the player list, 251 for chat polling.
	 */
	private void sendCommandWithId(String command, int id)
	{
		try
		{
			this.sendPacket(2, id, command.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void sendPacket(int type, int id, byte[] body) throws IOException
	{
		// Size of packet = id + type + body + sizeof(null) + sizeof(empty string)
		// Note: Size doesn't include size attribute
		int packetSize = body.length + 8 + 2;

		// Write the packet
		ByteBuffer buffer = ByteBuffer.allocate(4 + packetSize);
		// Example: body "hello" gives a size field of 15 in a 19-byte frame, since the size
		// excludes its own 4 bytes.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(packetSize);
		buffer.putInt(id);
		buffer.putInt(type);
		buffer.put(body);
		// Null terminate the packet
		buffer.put((byte)0).put((byte)0);

		// Send the packet
		(new TcpSendTask(this.socket, buffer.array())).execute((Void)null);
	}

	/**
	 * An inner class, so each instance holds a reference to its protocol; format reads its private
	 * steamId directly.
	 */
	public class ArkPlayerInfo
	{
		public ArkPlayerInfo(int index, String name, String steamId)
		{
			this.index = index;
			this.name = name;
			this.steamId = steamId;
		}

		@Override
		public String toString()
		{
			return this.name + " {index=" + this.index + ", steamId" + this.steamId + "}";
		}

		private int index = -1;
		private String name = "";
		private String steamId = "";
	}

    /**
     * Rebuilds the protocol through the Parcel constructor, which sets the icon, the name and a
     * new Timer but leaves socket null, so start must run again.
     */
    @SuppressWarnings("unchecked")
	public static final Parcelable.Creator<ArkRConProtocol> CREATOR = new Parcelable.Creator()
    {
        public ArkRConProtocol fromParcel(Parcel in)
        {
            return new ArkRConProtocol(in);
        }

        public ArkRConProtocol[] newProtocolArray(int size)
        {
            return new ArkRConProtocol[size];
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
