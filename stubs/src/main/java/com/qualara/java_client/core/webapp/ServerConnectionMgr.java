/*
 * Stand-in (plain) for the statistics server client's connection registry: one connection per HTTP
 * session id. A login succeeds when host, port and SSL flag name a statistics server of the routing
 * configuration and user and password are that server's "cop.server.<key>.user" / ".password".
 */
package com.qualara.java_client.core.webapp;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.qualara.cop.schema.ManagedServer;
import com.qualara.cop.schema.PropertyValue;
import com.qualara.cop.util.ManagedServerHelper;
import com.qualara.cop.ws.ServiceLocator;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.GraphExportOptions;
import com.qualara.vis.Visualization;

public class ServerConnectionMgr {

	private static final Map<String, ServerConnection> c_connections = new ConcurrentHashMap<String, ServerConnection>();
	private static int c_backendIdentifier = 0;

	public static ServerConnection getServerConnection(String sessionId) {
		return c_connections.get(sessionId);
	}

	/** Logs in and registers the new connection for the session; null when the login fails. */
	public static ServerConnection getServerConnection(String sessionId, ServerConnectionInfo info) {
		for (ManagedServer server : ServiceLocator.getRoutingService().getServices(new PropertyValue[0])) {
			if (info.i_server.equals(ManagedServerHelper.getHostName(server)) && info.i_port == ManagedServerHelper.getPortNumber(server)
					&& info.i_ssl == ManagedServerHelper.getSSLValue(server)
					&& info.i_username.equals(server.getProperty("user")) && info.i_password.equals(server.getProperty("password"))) {
				disconnectServerConnection(sessionId);
				ServerConnection connection = new ServerConnection();
				c_connections.put(sessionId, connection);
				return connection;
			}
		}
		return null;
	}

	public static void setServerConnectionTimeout(String sessionId, int timeoutMillis) {
		ServerConnection connection = c_connections.get(sessionId);
		if (connection != null) {
			connection.setTimeout(timeoutMillis);
		}
	}

	public static void resetServerConnectionTimeout(String sessionId) {
		ServerConnection connection = c_connections.get(sessionId);
		if (connection != null) {
			connection.reset();
		}
	}

	public static void disconnectServerConnection(String sessionId) {
		ServerConnection connection = c_connections.remove(sessionId);
		if (connection != null) {
			connection.disconnect();
		}
	}

	/** Writes the outline items at the given paths of an output document in the options' format. */
	public static void exportSPW(File input, File output, int[][] itemPaths, Visualization[] items,
			DocumentExportOptions options, GraphExportOptions graphOptions) throws Exception {
		new SpwExport(input, itemPaths).write(output, items, options);
	}

	public static void exportSPW(File input, File output, int[][] itemPaths, LightPivotTable[] items,
			DocumentExportOptions options, GraphExportOptions graphOptions) throws Exception {
		new SpwExport(input, itemPaths).write(output, items, options);
	}

	public static void setBackendIdentifier(int id) {
		c_backendIdentifier = id;
	}
}
