package com.qualara.peb.spd.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.security.token.UserNameToken;

/**
 * Statistics server connections through the routing configuration (stubs/config/portal.properties)
 * and the configured credential in the sample repository.
 */
public class ServerConnectionUtilTest {

	private static final String[] SETTINGS = { "customDialog.statistics.server", "cop.servers", "cop.clusters",
			"customDialog.statistics.server.credential" };

	@After
	public void clearSettings() {
		for (String key : SETTINGS)
			System.clearProperty(key);
	}

	/** A request whose session (new id each time) keeps its attributes. */
	private static HttpServletRequest request() {
		String id = UUID.randomUUID().toString();
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getId":
						return id;
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						attributes.put(args[0], args[1]);
					}
					return null;
				});
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getSession") ? session : null);
	}

	private static ServerConnection connect(HttpServletRequest request) throws Exception {
		return new ServerConnectionUtil(request, new UserNameToken("analyst", "analyst1", "Native"))
				.getStatisticsServerConnection();
	}

	private static void assertLive(HttpServletRequest request, ServerConnection connection) {
		assertNotNull(connection);
		assertTrue(connection.isConnected());
		assertSame(connection, ServerConnectionMgr.getServerConnection(request.getSession().getId()));
	}

	@Test
	public void connectsToTheServerNamedInTheSettings() throws Exception {
		System.setProperty("customDialog.statistics.server", "Local statistics server");
		HttpServletRequest request = request();
		assertLive(request, connect(request));
	}

	@Test
	public void connectsToTheServerAnIdReferenceNames() throws Exception {
		System.setProperty("customDialog.statistics.server", "spsscr:///?id=a3cbecfe874160593a3c5eb19c1153fada92");
		HttpServletRequest request = request();
		assertLive(request, connect(request));
	}

	@Test
	public void reusesTheSessionsLiveConnection() throws Exception {
		HttpServletRequest request = request();
		ServerConnection connection = connect(request);
		assertNotNull(connection);
		assertSame(connection, connect(request));
	}

	/** The session's user comes first: a non-native token's user and the credential are not tried. */
	@Test
	public void connectsWithTheSessionsUserFirst() throws Exception {
		System.setProperty("customDialog.statistics.server.credential", "/none");
		HttpServletRequest request = request();
		request.getSession().setAttribute("username", "statsuser");
		request.getSession().setAttribute("password", "stats-secret");
		assertLive(request, new ServerConnectionUtil(request, new UserNameToken("analyst", "analyst1", "Directory"))
				.getStatisticsServerConnection());
	}

	@Test
	public void givesNoConnectionWhenNoServerIsDefined() throws Exception {
		System.setProperty("cop.servers", "");
		System.setProperty("cop.clusters", "");
		assertNull(connect(request()));
	}
}
