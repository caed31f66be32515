/*
 * Runs the sample dialogs end to end through PortalServer and checks each stage. RunSPSSB is run
 * with and without the wait page, and the redirects from DisplayResults are followed to the output
 * viewer. The generated syntax is read back from the viewer's log and compared with the posted
 * answers and the chosen data set. Further tests cover the execution directory, the error pages,
 * storing an output file, logout and connection keep-alive. Each test starts a new session, and
 * tests that set a system property clear it in finally.
 */
package com.qualara.peb.spd.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.peb.PortalServer;
import com.qualara.peb.PortalServer.Response;
import com.qualara.peb.spd.actions.SpdActionBase;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.repository.schema.Resource;
import com.qualara.security.token.UserNameToken;

/**
 * Running a dialog: RunSPSSB (job 13), DisplayResults (14), ExecutionComplete (15), StoreOutputAction
 * (17), /logout (18) and the PingFilter (19), on the sample dialogs.
 */
public class RunDialogTest {

	private static final String SPD = PortalServer.CONTEXT + "/spd?actionName=";
	/**
	 * RANDOM generates random numbers without a data set; DESCRIBE describes variables of the data
	 * set chosen beforehand.
	 */
	private static final String RANDOM = encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000e2");
	private static final String DESCRIBE = encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000e1");
	/**
	 * The random dialog's answers; %2C is an encoded comma, so distribution arrives as
	 * RV.UNIFORM(0,1).
	 */
	private static final String ANSWERS = "&count=5&seed=7&distribution=RV.UNIFORM(0%2C1)&describe=true";
	/**
	 * The opening of the syntax these answers give: seed 7 goes into SET SEED and count 5 becomes
	 * the LOOP bound.
	 */
	private static final String SYNTAX = "SET SEED=7.\nINPUT PROGRAM.\nLOOP #i=1 TO 5.\nCOMPUTE x=RV.UNIFORM(0,1).\n";

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	@Before
	public void newSession() {
		PortalServer.newSession();
	}

	/** Runs the random-numbers dialog without the wait page: the answer of RunSPSSB. */
	private static Response runRandom(String answers) throws Exception {
		// WAITSTATE=1 skips the wait page, so the response is the redirect that viewer follows.
		return PortalServer.post(SPD + "RunSPSSB&WAITSTATE=1", "uriLocation=" + RANDOM + answers);
	}

	/** Follows the redirects from DisplayResults (the portal's /peb/view, then the viewer, with the log shown). */
	private static String viewer(Response response) throws Exception {
		// The locations are absolute; dropping the scheme and host lets PortalServer request them
		// on its own server.
		String location = response.location.replaceFirst("^http://[^/]+", "");
		assertTrue(location, location.startsWith("/peb/view?hierarchyType=submitted&fragment=true&id="));
		Response launch = PortalServer.get(location);
		assertTrue(launch.location, launch.location.contains("/statistics-portal/launch?"));
		// showLogs=true makes the viewer show the log, which is where the submitted syntax
		// appears.
		return PortalServer.get(launch.location.replaceFirst("^http://[^/]+", "") + "&showLogs=true").text();
	}

	private static String sessionId() {
		// Everything from the first '.' on is dropped, so the value matches the key
		// ServerConnectionMgr is looked up with.
		for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
			if (cookie.getName().equals("JSESSIONID"))
				return cookie.getValue().replaceFirst("\\..*", "");
		return null;
	}

	@Test
	public void runsTheAnswersSyntaxAfterTheWaitPageAndOpensTheOutput() throws Exception {
		String wait = PortalServer.post(SPD + "RunSPSSB", "uriLocation=" + RANDOM + ANSWERS).text();
		// The wait page submits its form on load, and the form's action carries the event id that
		// DisplayResults needs.
		assertTrue(wait.contains("onload='{displayPebControls();document.waitform.submit()}'"));
		Matcher submit = Pattern.compile("action='\\?actionName=DisplayResults&eventID=(\\w+)'").matcher(wait);
		assertTrue(submit.find());
		Response results = PortalServer.post(SPD + "DisplayResults&eventID=" + submit.group(1), "uriLocation=" + RANDOM);
		// The redirect carries the viewer settings: download allowed, plus the statistics server's
		// name.
		assertTrue(results.location, results.location.contains("allowDownload=true")
				&& results.location.contains("statistics.server=Local+statistics+server"));
		String output = viewer(results);
		assertTrue(output.contains("<a id=\"LBM_1.\" href=\"#DIV_1.\">Output</a>"));
		// describe=true adds DESCRIPTIVES after the generated input program.
		assertTrue(output.contains(SYNTAX + "END CASE.\nEND LOOP.\nEND FILE.\nEND INPUT PROGRAM.\nDESCRIPTIVES VARIABLES=x.\n"));

		// A second run with seed 8 shows the new seed, so each run builds its syntax from its own
		// answers.
		assertTrue(viewer(runRandom(ANSWERS.replace("seed=7", "seed=8"))).contains("SET SEED=8."));
	}

	@Test
	public void addsTheDatasetCommandsOnADatasetChangeAndActivatesItLater() throws Exception {
		String run = "uriLocation=" + DESCRIBE + "&vars=age&vars=income&mean=true&missing=listwise&title=T";
		// Choosing the data set first makes the next run connect to the repository, GET the file
		// and name it DATASET0.
		PortalServer.post(SPD + "LaunchAction&SaveDatasetSelection=true", "uriLocation=" + DESCRIBE
				+ "&activeDataSetURI=" + encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000d1"));
		String first = viewer(PortalServer.post(SPD + "RunSPSSB&WAITSTATE=1", run));
		assertTrue(first.contains("REPOSITORY CONNECT"));
		assertTrue(first.contains("GET\n    FILE='spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000d1'"));
		assertTrue(first.contains("DATASET NAME DATASET0.\nDATASET ACTIVATE DATASET0.\nDESCRIPTIVES VARIABLES=age income\n"));

		// A second run in the same session only activates DATASET0 and reads no file.
		String later = viewer(PortalServer.post(SPD + "RunSPSSB&WAITSTATE=1", run));
		assertTrue(later.contains("<pre>DATASET ACTIVATE DATASET0.\nDESCRIPTIVES VARIABLES=age income\n"));
		assertFalse(later.contains("FILE="));

		// isDataSetChange=true makes the next run open the data set again under the next name,
		// DATASET1.
		PortalServer.get(SPD + "LaunchAction&isDataSetChange=true&uriLocation=" + DESCRIBE);
		assertTrue(viewer(PortalServer.post(SPD + "RunSPSSB&WAITSTATE=1", run)).contains("DATASET NAME DATASET1."));
	}

	@Test
	public void keepsAnEscapeInsideQuotes() throws Exception {
		PortalServer.post(SPD + "LaunchAction&SaveDatasetSelection=true", "uriLocation=" + DESCRIBE
				+ "&activeDataSetURI=" + encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000d1"));
		// The title holds a backslash, which must reach the quoted TITLE unchanged.
		String output = viewer(PortalServer.post(SPD + "RunSPSSB&WAITSTATE=1", "uriLocation=" + DESCRIBE
				+ "&vars=age&mean=true&missing=listwise&title=" + encode("C:\\new")));
		assertTrue(output.contains("TITLE 'C:\\new'."));
	}

	@Test
	public void runsOfASessionShareOneExecutionDirectory() throws Exception {
		runRandom(ANSWERS);
		// Counts the execution root's entries after the first run; the second run of the same
		// session must not add one.
		int directories = new File(SpdActionBase.EXECUTION_ROOT).list().length;
		runRandom(ANSWERS);
		assertEquals(directories, new File(SpdActionBase.EXECUTION_ROOT).list().length);
	}

	@Test
	public void noStatisticsServerGivesTheFailedConnectionMessage() throws Exception {
		// A server name that does not exist makes the connection fail. The property is JVM-wide,
		// hence the clearing in finally.
		System.setProperty("customDialog.statistics.server", "No such server");
		try {
			assertTrue(runRandom(ANSWERS).text().contains(
					"<div id='msg_2' class='spdErrorText'>Unable to connect to the statistics server.</div>"));
		} finally {
			System.clearProperty("customDialog.statistics.server");
		}
	}

	@Test
	public void failedRunOrMissingEventShowsTheErrorPage() throws Exception {
		// An output path beneath pom.xml cannot be written, so the run shows the error page with
		// its log.
		String failed = runRandom(ANSWERS + "&output.filename=pom.xml/out.spw").text();
		assertTrue(failed.contains("An error occurred while running the custom dialog.\nThe log is shown below."));
		assertTrue(failed.contains("<pre>\nThe syntax could not be sent to the statistics server.\n</pre>"));

		// Without eventID, DisplayResults answers with an error naming the missing parameter.
		String missing = PortalServer.post(SPD + "DisplayResults", "uriLocation=" + RANDOM).text();
		assertTrue(missing.contains("<div class='spdErrorText'>\nMissing required request parameter: eventID"));
	}

	/** A repository before 4.2: process management runs the work and calls ExecutionComplete. */
	@Test(timeout = 60000)
	public void completionCallWakesTheWaitingJobWithItsArtifact() throws Exception {
		// A repository version below 4.2 takes the process-management path. The timeout stops a
		// completion call that never arrives from blocking the run.
		System.setProperty("repository.version", "4.0");
		try {
			Response results = runRandom(ANSWERS);
			// the artifact URI of the call, without the dialog's properties the direct path appends
			assertTrue(results.location.contains("&version=m.1&spdUrl="));
			assertTrue(viewer(results).contains(SYNTAX));
		} finally {
			System.clearProperty("repository.version");
		}
	}

	@Test
	public void storesAFileUnderAFolderForTheSubjectsUser() throws Exception {
		// The copy gets a fresh temp name, and the stored resource's path must end in that name.
		File file = File.createTempFile("stored", ".spw");
		file.deleteOnExit();
		Files.copy(new File("stubs/repository/sales-report.spw").toPath(), file.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// the SUBJECT header: Base64 of "user\npassword\nprovider", as SecurityToken.decodeToken reads it
		String subject = java.util.Base64.getEncoder().encodeToString("guest\nguest1\nNative".getBytes(StandardCharsets.UTF_8));
		String store = SPD + "StoreOutputAction&tempfile=" + encode(file.getPath()) + "&id=";

		// The request authenticates as one user while SUBJECT names guest, and the stored file's
		// author must be guest.
		String id = PortalServer.send("POST", store + encode("///?id=3c5e0a7719b24f0e8d6a00000000000000f2"), "",
				"analyst", "analyst1", "SUBJECT", subject).text();
		// The returned id is resolved in the repository to check where the file landed and who its
		// author is.
		Resource stored = new ContentResolver(new UserNameToken("analyst", "analyst1"))
				.getResource(new URI("spsscr:///?id=" + id));
		assertEquals("/Samples/Output/" + file.getName(), stored.getResourcePath().getValue());
		assertEquals("guest", ((com.qualara.repository.schema.File) stored).getAuthor().getValue());

		// A target path with no resource gives an error naming that path.
		String bad = PortalServer.send("POST", store + encode("///Samples/none"), "", "analyst", "analyst1",
				"SUBJECT", subject).text();
		assertTrue(bad, bad.contains("No resource /Samples/none"));
	}

	@Test
	public void logoutClosesTheConnectionAndEndsTheSession() throws Exception {
		// The run opens a statistics server connection kept under the session id.
		PortalServer.post(SPD + "RunSPSSB", "uriLocation=" + RANDOM + ANSWERS);
		String session = sessionId();
		ServerConnection connection = ServerConnectionMgr.getServerConnection(session);
		assertTrue(connection.isConnected());

		// Logout closes the connection and removes it from the manager, and the next request gets
		// a new session id.
		PortalServer.get(PortalServer.CONTEXT + "/logout");
		assertFalse(connection.isConnected());
		assertNull(ServerConnectionMgr.getServerConnection(session));
		PortalServer.get(SPD + "LaunchAction&uriLocation=" + RANDOM);
		assertFalse(session.equals(sessionId()));
	}

	@Test
	public void dialogRequestKeepsTheLiveConnectionFromTimingOut() throws Exception {
		PortalServer.post(SPD + "RunSPSSB", "uriLocation=" + RANDOM + ANSWERS);
		ServerConnection connection = ServerConnectionMgr.getServerConnection(sessionId());
		// The two sleeps add up to 9 seconds, longer than the 8000 ms timeout, so the connection
		// stays open only if the dialog request in between resets its timer.
		ServerConnectionMgr.setServerConnectionTimeout(sessionId(), 8000);
		Thread.sleep(5000);
		PortalServer.get(SPD + "DownloadAction&uriLocation=" + RANDOM);
		Thread.sleep(4000);
		assertTrue(connection.isConnected());
	}
}
