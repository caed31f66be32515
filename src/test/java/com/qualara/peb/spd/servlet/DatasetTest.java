/*
 * Drives the custom-dialog servlet's dataset page over HTTP through PortalServer and checks the
 * HTML fragments each action returns. These cover repository folder listings with breadcrumbs, the
 * file-server listing, a data-provider file's table list, launching with a chosen table, and
 * dynamic value lists. Every test first opens the dataset page in a new session. The asserts match
 * exact markup, row order and which files are left out.
 */
package com.qualara.peb.spd.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.qualara.peb.PortalServer;

/** The dialogs' dataset page on the sample data: browsing (job 10), a data-provider file's tables (job 11),
 *  dynamic lists (job 12). */
public class DatasetTest {

	/**
	 * The page URL for one dialog; the other URLs append an actionName and its parameters to it,
	 * so every request names the same dialog. The URI is URL-encoded because it holds ':', '/',
	 * '?' and '='.
	 */
	private static final String SPD = PortalServer.CONTEXT + "/spd?containingApplicationContext=/peb&uriLocation="
			+ encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000e1");
	private static final String BROWSE = SPD + "&actionName=FileBrowseAction&callbackFnName=";
	/**
	 * Appending a two-character suffix such as f1, d2 or e1 gives the full URI of one resource.
	 */
	private static final String ID = "spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000";

	private static String encode(String value) {
		// The Charset overload needs Java 10 or later; it writes spaces as '+'.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Each test starts on the dataset page of a new session, which sets up the folder trails. */
	@Before
	public void openTheDatasetPage() throws Exception {
		PortalServer.newSession();
		PortalServer.get(SPD);
	}

	@Test
	public void browsesRepositoryFolders() throws Exception {
		String page = PortalServer.get(BROWSE + "populateRepositoryPanel&sourceLabel=Samples&searchFolderURI="
				+ encode(ID + "f1")).text();
		// The breadcrumb starts with a Repository link that calls updateFileNavPath in the parent
		// frame; the chosen folder follows after " > ".
		assertTrue(page.startsWith("<a id=\"repository_href\" href=\"#\" onclick=\"parent.updateFileNavPath('Repository', "));
		assertTrue(page.contains(" > \nSamples\n"));
		String[] rows = { "\"Archive\"", "\"Dialogs\"", "\"Output\"", "sales.dpd", "survey.sav" };
		// Starting at 1, each row must appear after the one before it, so the listing reads
		// Archive, Dialogs, Output, then sales.dpd and survey.sav.
		for (int i = 1; i < rows.length; i++)
			assertTrue(rows[i], page.indexOf(rows[i - 1]) < page.indexOf(rows[i]));
		assertFalse(page.contains("notes.txt"));
		assertTrue(page.contains("<tr class='spdUnselectedRow' onclick='parent.onSpdSelectDataSetRow( this, true)'>"));
		// Data set d1 gets one option per label: LATEST, selected, with the plain id, then draft
		// and final, with '#l.' and the label appended to the id.
		assertTrue(page.contains("<option selected='true' id='" + ID + "d1' optionList=''>LATEST</option>\n"
				+ "<option  id='" + ID + "d1#l.draft' optionList=''>draft</option>\n"
				+ "<option  id='" + ID + "d1#l.final' optionList=''>final</option>"));
		// Here the table combobox is rendered disabled.
		assertTrue(page.contains("<SELECT class='spdDPDCombobox' name='activeDataSetTable' disabled='true'>"));

		// Folder f4 holds no data sets: Samples becomes a link before Archive, and message msg_2
		// reports that none were found.
		String empty = PortalServer.get(BROWSE + "populateRepositoryPanel&sourceLabel=Archive&searchFolderURI="
				+ encode(ID + "f4")).text();
		assertTrue(empty.contains("class=\"enabledHREF\">Samples</a>\n > \nArchive\n"));
		assertTrue(empty.contains("<div id='msg_2' class='spdErrorText'>No data sets were found.</div>"));
	}

	@Test
	public void browsesTheFileServer() throws Exception {
		String page = PortalServer.get(BROWSE + "populateFileServerPanel&selectLastURI=true").text();
		assertTrue(page.startsWith("File Server\n"));
		assertTrue(page.contains("parent.onFileDirSelect( this, \"archive\", \"file\\u003a"));
		assertTrue(page.contains("parent.onFileServerSelectDataSetRow(this, \"file\\u003a"));
		assertTrue(page.indexOf("archive") < page.indexOf("employees.sav"));
		assertFalse(page.contains("readme.txt"));
	}

	@Test
	public void listsTheTablesOfADataProviderFileAndOpensOne() throws Exception {
		// TableListAction answers with the data set id, the separator --spdRowIDSep--, then an
		// enabled combobox with one "name - label" option per table and the first one selected.
		String tables = PortalServer.get(SPD + "&actionName=TableListAction&dataset.uri=" + encode(ID + "d2")).text();
		assertEquals(ID + "d2--spdRowIDSep--<SELECT class='spdDPDCombobox' name='activeDataSetTable'>"
				+ "<OPTION value='Customers' selected='true'>Customers - One row per customer</OPTION>"
				+ "<OPTION value='Orders'>Orders - One row per order</OPTION></SELECT>", tables.trim());

		// Launching with SaveDatasetSelection stores d2 and its Orders table as the active
		// selection. The form shows them, with the repository path in place of the id, and lists
		// Orders variables such as status.
		String form = PortalServer.post(PortalServer.CONTEXT + "/spd?actionName=LaunchAction&SaveDatasetSelection=true",
				"uriLocation=" + encode(ID + "e1") + "&activeDataSetURI=" + encode(ID + "d2") + "&activeDataSetTable=Orders").text();
		assertTrue(form.contains("Active data set: spsscr:///Samples/sales.dpd"));
		assertTrue(form.contains("Selected table: Orders"));
		assertTrue(form.contains("<option value='status' originalIndex="));
	}

	@Test
	public void fillsDynamicLists() throws Exception {
		// Repeating the variable parameter asks for both variables in one list; each request
		// appends its own source_type.
		String list = SPD + "&actionName=DynamicListAction&dataset.uri=" + encode(ID + "d1")
				+ "&variable=gender&variable=satisfaction&source_type=";
		String values = PortalServer.get(list + "value_labels&use_values=true").text();
		// With use_values=true the string values are quoted with &#39; and the numeric value 1 is
		// not; the labels form the option text.
		assertTrue(values.contains("<OPTION value='&#39;f&#39;'  >Female</OPTION><OPTION value='&#39;m&#39;'  >Male</OPTION>"
				+ "<OPTION value='1'  >Low</OPTION>"));
		// An onclick parameter is not copied into the returned markup.
		assertFalse(PortalServer.get(list + "value_labels&use_values=true&onclick=x").text().contains("onclick"));
		String labels = PortalServer.get(list + "value_labels&use_values=false").text();
		// With use_values=false the quoted label itself becomes the option value.
		assertTrue(labels.contains("<OPTION value='&#39;Female&#39;'  >Female</OPTION>"));
		// custom_attribute lists the values of the attribute that custom_attr_name names.
		String wave = PortalServer.get(list + "custom_attribute&custom_attr_name=wave").text();
		assertTrue(wave.contains(">2007</OPTION><OPTION value='&#39;2008&#39;' >2008</OPTION></SELECT>"));
		// dataset.table picks the Orders table of d2, whose status variable fills the list.
		String orders = PortalServer.get(SPD + "&actionName=DynamicListAction&dataset.uri=" + encode(ID + "d2")
				+ "&dataset.table=Orders&variable=status&source_type=value_labels&use_values=true").text();
		assertTrue(orders.contains(">Open</OPTION><OPTION value='&#39;shipped&#39;'  >Shipped</OPTION></SELECT>"));
	}
}
