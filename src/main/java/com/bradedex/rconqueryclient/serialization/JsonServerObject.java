/*
 * Holds one server entry's game, names, ports, RCon password id and RCon flag as public mutable
 * fields, all set by one constructor.
 */
package com.bradedex.rconqueryclient.serialization;

public class JsonServerObject {
	
	public String gameName = null;
	public String serverName;
	public String hostName;
	public int rconPort;
	public int serverPort;
	public int rconPasswordId;
	public boolean rconEnabled;
	
	/**
	 * Arguments run password id, server port, then RCon port, unlike the field order, so callers
	 * must follow this order.
	 */
	public JsonServerObject(String gameName, String serverName, String hostName, int rconPasswordId, int serverPort, int rconPort, boolean rconEnabled){
		this.gameName = gameName;
		this.serverName = serverName;
		this.hostName = hostName;
		this.rconPasswordId = rconPasswordId;
		this.rconPort = rconPort;
		this.serverPort = serverPort;
		this.rconEnabled = rconEnabled;
	}

}
