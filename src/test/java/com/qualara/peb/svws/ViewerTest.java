/*
 * Checks the viewer servlets end to end: launching a document and rendering its outline, showing
 * notes and logs by request flags, viewing each part as HTML or PNG, and the error text each bad
 * request gets. It also checks what is disposed when a session ends. Each test starts in a new
 * portal session, and the view servlet calls come after a launch, so the document is already open
 * in that session. The last tests call helper classes directly: the outline numberer and the paged
 * stream that documents are read into.
 */
package com.qualara.peb.svws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Before;
import org.junit.Test;

import com.qualara.java_client.core.webapp.ServerConnectionInfo;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.peb.PortalServer;
import com.qualara.peb.PortalServer.Response;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.peb.svws.engine.SVWSData;
import com.qualara.peb.svws.servlet.SessionCleanup;
import com.qualara.peb.svws.util.Outliner;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.security.token.UserNameToken;

/** Jobs 1, 2 and 8: launch a document, view its parts, end the session. */
public class ViewerTest {

	/**
	 * Already URL-encoded, so it goes straight into query strings without URLEncoder.
	 */
	static final String DOC = "spsscr%3A%2F%2F%2F%3Fid%3D3c5e0a7719b24f0e8d6a00000000000000b1";
	/**
	 * A second document; the manifest test shows its page has neither an outline nor a download
	 * control.
	 */
	static final String RESTRICTED = "spsscr%3A%2F%2F%2F%3Fid%3D3c5e0a7719b24f0e8d6a00000000000000b2";

	@Before
	public void newSession() {
		PortalServer.newSession();
	}

	@Test
	public void launchShowsTheOutline() throws Exception {
		Response main = PortalServer.get("/statistics-portal/launch?uriLocation=" + DOC);
		assertEquals(200, main.status);
		String page = main.text();
		// Each outline item carries a dotted id such as 1.1 in its checkbox, its bookmark link and
		// its target div.
		assertTrue(page.contains("id=\"CB_1.1\" value=\"ID_1.1\""));
		assertTrue(page.contains("<a id=\"LBM_1.1\" href=\"#DIV_1.1\">Title</a>"));
		assertTrue(page.contains("Sales report for <b>2023-2024</b>"));
		// Image parts are referenced through a view URL with requestType=image rather than
		// embedded in the page.
		assertTrue(page.contains("view?partId=6&requestType=image"));
		assertFalse(page.contains(">Notes<"));
		assertFalse(page.contains(">Log<"));
		// getRGB packs the pixel as ARGB, so >>> 24 leaves the alpha of the top-left pixel; 255
		// means fully opaque.
		for (String image : new String[] { "pivotCtrl", "export-16" })
			assertEquals(image, 255, ImageIO.read(new ByteArrayInputStream(
					PortalServer.get("/statistics-portal/images/" + image + ".png").body)).getRGB(0, 0) >>> 24);

		// Notes and logs appear only when the launch carries both flags, and a new session makes
		// the flags apply to a fresh launch.
		PortalServer.newSession();
		page = PortalServer.get("/statistics-portal/launch?showNotes=true&showLogs=true&uriLocation=" + DOC).text();
		assertTrue(page.contains(">Notes<"));
		assertTrue(page.contains(">Log<"));
	}

	@Test
	public void manifestViewerPropertiesAndBadUri() throws Exception {
		String page = PortalServer.get("/statistics-portal/launch?uriLocation=" + RESTRICTED).text();
		// The restricted document still shows its syntax text, but without the outline or the
		// download control.
		assertTrue(page.contains("DESCRIPTIVES VARIABLES=units."));
		assertFalse(page.contains("id=\"outline\""));
		assertFalse(page.contains("Download selected"));
		String view = "/statistics-portal/view?uriLocation=" + RESTRICTED + "&partId=1";
		assertTrue(PortalServer.get(view).text().contains("onchange=\"setLayers(this)\""));
		assertTrue(PortalServer.get("/statistics-portal/js/svws.js").text().contains("function setLayers(select)"));
		// Posting the layer action re-renders part 1 with the 2024 option marked SELECTED.
		assertTrue(PortalServer.post(view, "actionName=ApplyAction&xmlAction=" + URLEncoder.encode("<actions><action name=\"facet."
				+ "SetLayerValuesAction\"><parameter name=\"variableIds\" value=\"Year\"/><parameter name=\"categories\" value=\"2024 \"/>"
				+ "</action></actions>", StandardCharsets.UTF_8)).text().contains("<OPTION VARIABLE=\"Year\" CATEGORY=\"2024 \" SELECTED"));

		Response wrong = PortalServer.get("/statistics-portal/launch?uriLocation=spsscr%3A%2F%2F%2F%3Fid%3Dnone");
		// An unknown id still answers with status 200, and the failure appears as a message inside
		// the page.
		assertEquals(200, wrong.status);
		assertTrue(wrong.text().contains("class=\"message\""));
	}

	@Test
	public void viewEachPart() throws Exception {
		PortalServer.get("/statistics-portal/launch?uriLocation=" + DOC);
		String view = "/statistics-portal/view?uriLocation=" + DOC + "&partId=";
		assertTrue(PortalServer.get(view + "1").text().contains("Sales report for"));
		// Part 0 is a valid part, so the view answers with status 200.
		assertEquals(200, PortalServer.get(view + "0").status);
		for (String[] part : new String[][] { { "6", "graph" }, { "7", "object" }, { "8", "tree" } }) {
			Response image = PortalServer.get(view + part[0] + "&requestType=image");
			assertEquals("image/png", image.contentType);
			// The second byte of the PNG file signature is 'P', so this cheaply confirms the body
			// is a PNG.
			assertEquals('P', image.body[1]);
			String tag = PortalServer.get(view + part[0]).text();
			// The HTML view of an image part is an img tag with an absolute localhost URL and a
			// call that carries the part id and the item kind.
			assertTrue(tag.contains("<img src=\"http://localhost:") && tag.contains("'" + part[0] + "', '" + part[1] + "')"));
		}
		String stored = PortalServer.get(view + "4").text();
		assertTrue(stored.contains("class=\"tableOutput\"") && stored.contains("Sales by region and product"));
		// The stored table offers HTML export, and the lightweight table in part 5 offers FAST
		// export.
		assertTrue(stored.contains("onTableExport(event, '4', 'HTML')"));
		String light = PortalServer.get(view + "5").text();
		assertTrue(light.contains("i_tables[5].onSetLayers(this)") && light.contains("Coffee"));
		assertTrue(light.contains("onTableExport(event, '5', 'FAST')"));

		// Without partId, the view answers with error text in the body rather than an error
		// status.
		assertTrue(PortalServer.get("/statistics-portal/view?uriLocation=" + DOC).text().startsWith("<b>The request could not be processed: Missing"));
		String badUri = PortalServer.get("/statistics-portal/view?uriLocation=spsscr%3A%2F%2F%2F%3Fid%3Dnone&partId=1").text();
		assertTrue(badUri, badUri.startsWith("<b>The request could not be processed: No resource none"));
		// A valid number that names no part gets its own message, not the general failure text.
		assertEquals("<b>No data was found for the requested part.</b>", PortalServer.get(view + "99").text().trim());
		// A non-numeric partId surfaces the NumberFormatException message, which starts with "For
		// input string".
		assertTrue(PortalServer.get(view + "x").text().startsWith("<b>The request could not be processed: For input string"));
		// A failed image request still returns a PNG, 200 pixels wide, so the img tag always gets
		// a picture.
		Response failed = PortalServer.get(view + "99&requestType=image");
		assertEquals("image/png", failed.contentType);
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(failed.body)).getWidth());
	}

	/** A chart that cannot be drawn and a lightweight table without its data: errors, and no map files left. */
	@Test
	public void brokenPartsAnswerWithAnError() throws Exception {
		PortalServer.get("/statistics-portal/launch?uriLocation=" + DOC);
		// Part 0 is the broken chart, and part 1 is a table item pointing at a data entry the
		// document lacks.
		String view = "/statistics-portal/view?uriLocation=" + DownloadTest.document(DownloadTest.BROKEN_CHART
				+ "<item type=\"table\" label=\"Empty\" level=\"0\" tableId=\"9\" data=\"missing.bin\"/>") + "&partId=";
		// Files matching the two prefixes are recorded before drawing, so leftBehind reports only
		// the ones the failed draw created.
		Set<String> before = DownloadTest.tempFiles("datamap", "refmap");
		String chart = PortalServer.get(view + "0&requestType=image").text();
		assertTrue(chart, chart.contains("no variable B"));
		assertTrue(DownloadTest.leftBehind(before, "datamap", "refmap").isEmpty());
		assertTrue(PortalServer.get(view + "1").text().contains("A server error occurred while displaying this item."));
	}

	@Test
	public void sessionEndDisposesItsObjects() throws Exception {
		// The resolver is stored as a session attribute, and the document data it opens must be
		// closed when the session ends.
		ContentResolver resolver = new ContentResolver(new UserNameToken("analyst", "analyst1"));
		SVWSData data = resolver.getObject(new URI("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000b1"));
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("repository_test", resolver);
		// Only the three methods the cleanup is expected to use give answers; every other call on
		// the proxy returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getId": return "ended-session";
					case "getAttributeNames": return Collections.enumeration(attributes.keySet());
					case "getAttribute": return attributes.get(args[0]);
					default: return null;
					}
				});
		// Registers a server connection under the session's id, so the cleanup has one to remove.
		ServerConnectionMgr.getServerConnection("ended-session",
				new ServerConnectionInfo("localhost", 28052, false, "statsuser", "stats-secret", null));

		new SessionCleanup().sessionDestroyed(new HttpSessionEvent(session));

		// Both effects are checked: no connection remains under the session id, and the document's
		// paged stream is closed.
		assertNull(ServerConnectionMgr.getServerConnection("ended-session"));
		assertTrue(data.getSPWPagedIOStream().isClosed());
	}

	/** Outline ids: level-2 items count from 1 under each level-1 item. */
	@Test
	public void outlineNumbersRestartUnderEachItem() {
		Outliner outliner = new Outliner();
		String ids = "";
		// Trace: level 0 gives "1.", then 1.1, then two level-2 items, 1.1.1 and 1.1.2. The next
		// level-1 item, 1.2, restarts level 2 at 1.2.1.
		for (int level : new int[] { 0, 1, 2, 2, 1, 2 })
			ids += outliner.nextItemId(level) + " ";
		assertEquals("1. 1.1 1.1.1 1.1.2 1.2 1.2.1 ", ids);
		// With no level-0 item yet, a level-1 item is numbered under 0.
		assertEquals("0.1", new Outliner().nextItemId(1));
	}

	/** The paged stream a document is read into: appends land at the end, a failed copy is thrown. */
	@Test
	public void pagedStreamAppendsAndThrowsAFailedCopy() throws Exception {
		File file = File.createTempFile("paged", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), "abc".getBytes());
		// A stream over an existing file keeps the file's bytes and appends writes after them.
		PagedIOStream onFile = new PagedIOStream(file, 64);
		onFile.getOutputStream().write("de".getBytes());
		// The flush is needed before the file is read back from disk.
		onFile.flush();
		assertEquals("abcde", new String(Files.readAllBytes(file.toPath())));
		onFile.close();

		// The 80 bytes written below exceed both sizes given here, so the content runs past the
		// first pages.
		PagedIOStream spilled = new PagedIOStream(16, 32);
		spilled.write("a".repeat(40).getBytes());
		// A partial read between writes does not move the point where data is appended: a new
		// input stream still returns all 80 bytes in write order.
		spilled.getInputStream().read(new byte[5]);
		spilled.write("b".repeat(40).getBytes());
		assertEquals("a".repeat(40) + "b".repeat(40), new String(spilled.getInputStream().readAllBytes()));

		// Returns three bytes and then throws, so the copy fails partway; the constructor passes
		// that IOException on.
		InputStream failing = new InputStream() {
			int n;
			public int read() throws IOException {
				if (n++ < 3)
					return 'a';
				throw new IOException("source failed");
			}
		};
		assertThrows(IOException.class, () -> new PagedIOStream(failing));
	}
}
