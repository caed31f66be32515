/*
 * Starts one embedded Jetty server per JVM and sends it HTTP requests, returning each answer as a
 * Response. The server serves src/main/webapp at CONTEXT and stubs/portal at /peb. start runs
 * lazily from send, so tests need no setup call. A CookieManager installed as the default cookie
 * handler carries the session cookie across requests until newSession clears it.
 */
package com.qualara.peb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once in an embedded Jetty, as the start does (same web.xml, sign-in
 * override, realm and configuration; the sample repository copied to a temporary folder; beside it
 * the portal host stand-in at /peb), and sends
 * it HTTP requests with a sample user's credentials and one session.
 */
public class PortalServer {

	public static final String CONTEXT = "/statistics-portal";

	/**
	 * Stays null until start runs; checking it is what keeps the server to a single instance.
	 */
	private static Server c_server;
	/**
	 * Filled in only after the server starts, because the server is built with port 0.
	 */
	private static int c_port;
	private static CookieManager c_cookies = new CookieManager();

	/** One answer: status, content type, headers of interest and body. */
	public static class Response {
		public int status;
		public String contentType;
		/**
		 * The Location header, which tests can read because send does not follow redirects.
		 */
		public String location;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public static synchronized void start() throws Exception {
		if (c_server != null)
			return;
		// These properties are set before the server starts, so the web application sees them when
		// it initializes.
		System.setProperty("com.qualara.configsys.file", new File("stubs/config/portal.properties").getAbsolutePath());
		// Requests run against a fresh copy in a temporary directory, so any writes land there and
		// leave stubs/repository unchanged.
		Path repository = Files.createTempDirectory("repository");
		copy(new File("stubs/repository").toPath(), repository);
		System.setProperty("service.repository/ContentRepository", repository.toUri().toString());
		System.setProperty("customDialog.file.server.location", new File("stubs/fileserver").getAbsolutePath());
		CookieHandler.setDefault(c_cookies);

		// Port 0 lets the system pick a free port when the server starts.
		c_server = new Server(0);
		HashLoginService realm = new HashLoginService("statistics-portal", "stubs/config/realm.properties");
		c_server.addBean(realm);
		WebAppContext webapp = new WebAppContext("src/main/webapp", CONTEXT);
		webapp.setOverrideDescriptor("stubs/override-web.xml");
		// Keeps the same session across requests after Basic sign-in, so the stored cookie stays
		// valid.
		webapp.getSecurityHandler().setSessionRenewedOnAuthentication(false);
		webapp.setParentLoaderPriority(true);
		// Registers the Jasper initializer and an instance manager so the application's JSPs can
		// be compiled and served.
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		WebAppContext portal = new WebAppContext("stubs/portal", "/peb");
		portal.setParentLoaderPriority(true);
		// Requests go to the web application first and then to the /peb context.
		c_server.setHandler(new HandlerList(webapp, portal));
		c_server.start();
		c_port = ((ServerConnector) c_server.getConnectors()[0]).getLocalPort();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
			// Files.walk lists each directory before its contents, so a directory is created
			// before any file is copied into it.
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Resolves by string so the relative path can be joined onto the target
				// directory's path.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target);
			}
		}
	}

	/** Forgets the session. */
	public static void newSession() {
		c_cookies.getCookieStore().removeAll();
	}

	public static Response get(String pathAndQuery, String user, String password) throws Exception {
		return send("GET", pathAndQuery, null, user, password);
	}

	public static Response get(String pathAndQuery) throws Exception {
		return get(pathAndQuery, "analyst", "analyst1");
	}

	public static Response post(String path, String form) throws Exception {
		return send("POST", path, form, "analyst", "analyst1");
	}

	/** headers: extra request headers, as name, value, name, value, ... */
	public static Response send(String method, String pathAndQuery, String form, String user, String password,
			String... headers) throws Exception {
		start();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + c_port + pathAndQuery)
				.openConnection();
		// A 3xx answer comes back as it is, with its Location header.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(method);
		// A null user sends no Authorization header.
		if (user != null) {
			String pair = user + ":" + password;
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		// An unpaired last header is ignored; for example, ("A", "1", "B") sets only A.
		for (int i = 0; i + 1 < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response response = new Response();
		response.status = conn.getResponseCode();
		response.contentType = conn.getContentType();
		response.location = conn.getHeaderField("Location");
		// Status 400 or above reads the error stream, which can be null and then leaves the body
		// empty.
		InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
			in.close();
		}
		response.body = body.toByteArray();
		return response;
	}
}
