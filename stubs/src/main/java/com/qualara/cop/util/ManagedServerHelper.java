/*
 * Stand-in for the routing service's helper that reads a managed server's address.
 */
package com.qualara.cop.util;

import com.qualara.cop.schema.ManagedServer;

public class ManagedServerHelper {

	public static String getHostName(ManagedServer server) {
		return server.getProperty("host");
	}

	public static int getPortNumber(ManagedServer server) {
		return Integer.parseInt(server.getProperty("port").trim());
	}

	public static boolean getSSLValue(ManagedServer server) {
		return Boolean.parseBoolean(server.getProperty("ssl"));
	}
}
