package com.qualara.peb.spd.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.qualara.peb.PortalServer;
import com.qualara.peb.PortalServer.Response;

/** The dialog servlet on the sample dialog packages: launching a dialog (job 9), its parts (job 16). */
public class SPDServletTest {

	private static final String SPD = PortalServer.CONTEXT + "/spd?containingApplicationContext=/peb&uriLocation=";
	private static final String DESCRIBE = encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000e1");
	private static final String RANDOM = encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000e2");
	private static final String SURVEY = encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000d1");

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Each test starts its own session: the session keeps the user's capability check. */
	@Before
	public void newSession() {
		PortalServer.newSession();
	}

	@Test
	public void launchShowsTheFormOfADialogWithoutData() throws Exception {
		String page = PortalServer.get(SPD + RANDOM).text();
		assertTrue(page.contains("action='?actionName=RunSPSSB'"));
		assertTrue(page.contains("id='count' name='count' type='text' value='100'"));
		assertTrue(page.contains("<option value='RV.NORMAL(0,1)' title='Normal' selected='true'>"));
	}

	@Test
	public void launchAsksForTheDatasetOfADialogWithASourceList() throws Exception {
		String page = PortalServer.get(SPD + DESCRIBE + "&actionName=LaunchAction").text();
		assertTrue(page.contains("action='?actionName=LaunchAction&SaveDatasetSelection=true'"));
		assertFalse(page.contains("RunSPSSB"));
	}

	@Test
	public void launchListsTheVariablesOfTheGivenDataset() throws Exception {
		String page = PortalServer.get(SPD + DESCRIBE + "&dataset.uri=" + SURVEY).text();
		assertTrue(page.contains("Active data set: spsscr:///Samples/survey.sav"));
		assertTrue(page.contains("<option value='satisfaction' originalIndex="));
		assertTrue(page.contains("partId=help.html&type=text/html;charset=UTF-8"));
	}

	@Test
	public void remembersTheUsersSortOrder() throws Exception {
		PortalServer.post(SPD + DESCRIBE + "&actionName=LaunchAction&preferenceChange_sortVariable=alphanumeric",
				"activeDataSetURI=" + SURVEY);
		PortalServer.newSession();
		String page = PortalServer.get(SPD + DESCRIBE + "&dataset.uri=" + SURVEY).text();
		PortalServer.get(SPD + DESCRIBE + "&dataset.uri=" + SURVEY + "&preferenceChange_sortVariable=none");
		assertTrue(page.indexOf("<option value='age' ") < page.indexOf("<option value='gender' "));
	}

	@Test
	public void refusesUsersWithoutTheCapabilityOrCredentials() throws Exception {
		Response guest = PortalServer.get(SPD + RANDOM, "guest", "guest1");
		assertTrue(guest.text().contains("<div class='spdErrorText'>\nYou do not have permission to run custom dialogs."));
		assertEquals(401, PortalServer.get(SPD + RANDOM, null, null).status);
	}

	@Test
	public void errorPageEscapesTheMessage() throws Exception {
		String page = PortalServer.get(SPD + encode("spsscr:///<b>")).text();
		assertTrue(page, page.contains("Illegal character in path at index 10: spsscr:///&lt;b>"));
		assertFalse(page.contains("<b>"));
	}

	@Test
	public void labelsAFileDatasetWithoutAFileServerLocation() throws Exception {
		String location = System.clearProperty("customDialog.file.server.location");
		try {
			String data = new java.io.File(location, "employees.sav").toURI().toString();
			assertTrue(PortalServer.get(SPD + DESCRIBE + "&dataset.uri=" + encode(data)).text()
					.contains("Active data set: " + new java.io.File(location, "employees.sav").getPath()));
		} finally {
			System.setProperty("customDialog.file.server.location", location);
		}
	}

	@Test
	public void downloadsAPartOfTheDialogPackage() throws Exception {
		Response help = PortalServer.get(SPD + DESCRIBE + "&actionName=DownloadAction&partId=help.html&type="
				+ encode("text/html;charset=UTF-8"));
		assertTrue(help.contentType.startsWith("text/html"));
		assertTrue(help.text().contains("<h1>Describe Variables</h1>"));
	}

	@Test
	public void refusesADownloadWithoutTypeOrPart() throws Exception {
		String noType = PortalServer.get(SPD + DESCRIBE + "&actionName=DownloadAction&partId=help.html").text();
		String noPart = PortalServer.get(SPD + DESCRIBE + "&actionName=DownloadAction&type=text/css").text();
		assertTrue(noType.contains("Missing required request parameter: type"));
		assertTrue(noPart.contains("Missing required request parameter: partId"));
	}
}
