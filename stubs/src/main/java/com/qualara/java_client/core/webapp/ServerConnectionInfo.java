/*
 * Stand-in for the statistics server client's connection details: host, port, SSL flag and login.
 */
package com.qualara.java_client.core.webapp;

public class ServerConnectionInfo {

	final String i_server;
	final int i_port;
	final boolean i_ssl;
	final String i_username;
	final String i_password;

	public ServerConnectionInfo(String server, int port, boolean isSSL, String username, String password, String domain) {
		i_server = server;
		i_port = port;
		i_ssl = isSSL;
		i_username = username;
		i_password = password;
	}
}
