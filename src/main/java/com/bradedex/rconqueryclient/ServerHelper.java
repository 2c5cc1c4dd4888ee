/*
 * Builds protocol objects by class name through reflection, so the protocol strings stored per
 * game pick the implementation at runtime. Query classes are looked up in the queryprotocol
 * package through a (String, int) constructor, and RCon classes in the rconprotocol package
 * through a (String, String, int) constructor. Any failure along the way prints the exception and
 * yields null.
 */
package com.bradedex.rconqueryclient;

import com.bradedex.rconqueryclient.network.QueryProtocol;
import com.bradedex.rconqueryclient.network.RConProtocolBase;

import java.lang.reflect.Constructor;

public class ServerHelper {

    public static QueryProtocol createQueryProtocol(String protocolName, String serverAddress, int serverPort) {
        QueryProtocol protocol = null;
        try {
            Class<?> clazz = Class.forName("com.bradedex.rconqueryclient.queryprotocol." + protocolName);
            Constructor<?> ctor = clazz.getDeclaredConstructor(String.class, int.class);
            // Arguments are passed as address, then port.
            protocol = (QueryProtocol) ctor.newInstance(new Object[] { serverAddress, serverPort });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return protocol;
    }

    public static RConProtocolBase createRConProtocol(String protocolName, String serverAddress, int rconPort, String rconPassword) {
        RConProtocolBase protocol = null;
        try {
            Class<?> clazz = Class.forName("com.bradedex.rconqueryclient.rconprotocol." + protocolName);
            Constructor<?> ctor = clazz.getDeclaredConstructor(String.class, String.class, int.class);
            // Arguments are passed as password, address, port, and this order must match the named
            // class's (String, String, int) constructor.
            protocol = (RConProtocolBase) ctor.newInstance(new Object[] {rconPassword, serverAddress, rconPort});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return protocol;
    }

}
