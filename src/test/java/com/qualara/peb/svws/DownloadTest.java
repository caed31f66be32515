package com.qualara.peb.svws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;

import com.qualara.peb.PortalServer;
import com.qualara.peb.PortalServer.Response;

/** Jobs 6 and 7: download one part in each format it takes, download the parts checked in the outline. */
public class DownloadTest {

	static final String DOWNLOAD = "/statistics-portal/download";
	static final String XLS = "\u00d0\u00cf\u0011\u00e0";
	/** A chart whose value variable is not in its data: drawing it fails. */
	static final String BROKEN_CHART = "<item type=\"graph\" label=\"Broken\" level=\"0\"><vizml><visualization>"
			+ "<chart source=\"s\" category=\"A\" value=\"B\"/><source name=\"s\"><variable name=\"A\"/></source></visualization></vizml></item>";

	@Before
	public void launch() throws Exception {
		PortalServer.newSession();
		PortalServer.get("/statistics-portal/launch?uriLocation=" + ViewerTest.DOC);
	}

	/** The answer has the content type and each telltale (PDF answers: in their text). */
	static Response check(Response answer, String type, String... telltales) throws Exception {
		assertTrue(answer.contentType, answer.contentType.startsWith(type));
		String content = type.equals("application/pdf") ? new PDFTextStripper().getText(Loader.loadPDF(answer.body))
				: new String(answer.body, StandardCharsets.ISO_8859_1);
		for (String telltale : telltales)
			assertTrue(telltale + " in " + content, content.contains(telltale));
		return answer;
	}

	/** The file URI of an output document holding only a manifest with these items. */
	static String document(String items) throws Exception {
		File file = File.createTempFile("document", ".spw");
		file.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			zip.write(("<document>" + items + "</document>").getBytes(StandardCharsets.UTF_8));
		}
		return file.toURI().toString();
	}

	/** The names in the temporary folder that start with one of the prefixes. */
	static Set<String> tempFiles(String... prefixes) {
		Set<String> names = new HashSet<String>();
		for (String name : new File(System.getProperty("java.io.tmpdir")).list())
			for (String prefix : prefixes)
				if (name.startsWith(prefix))
					names.add(name);
		return names;
	}

	/** The temporary files that are new since before and still there a moment later (others' come and go). */
	static Set<String> leftBehind(Set<String> before, String... prefixes) throws Exception {
		Set<String> left = tempFiles(prefixes);
		left.removeAll(before);
		Thread.sleep(300);
		left.retainAll(tempFiles(prefixes));
		return left;
	}

	static Response part(int partId, String format) throws Exception {
		return PortalServer.get(DOWNLOAD + "?uriLocation=" + ViewerTest.DOC + "&partId=" + partId + "&requestType=" + format);
	}

	static Response selected(String ids, String format) throws Exception {
		return PortalServer.post(DOWNLOAD, "uriLocation=" + ViewerTest.DOC + "&selectedItems=" + ids + "&requestType=" + format);
	}

	@Test
	public void downloadOnePart() throws Exception {
		// part 4: vizml table, 6: chart, 1: text, 5: lightweight table
		check(part(4, "csv"), "application/csv", "Tea,120,3.6", "Coffee,80,2.4");
		check(part(4, "vizml"), "application/octet-stream", "<pivotTable");
		check(part(4, "printerfriendly"), "text/html", "<title>Sales by Region</title>", "Coffee");
		check(part(4, "xls"), "application/xls", XLS, "Sales by Region", "Coffee");
		check(part(4, "rtf"), "application/rtf", "{\\rtf1", "\\intbl Coffee\\cell");
		check(part(6, "png"), "image/png", "PNG");
		check(part(6, "vizml"), "application/octet-stream", "<chart");
		check(part(6, "xls"), "application/xls", XLS, "Units Chart", "PNG");
		check(part(6, "rtf"), "application/rtf", "{\\rtf1", "\\pngblip");
		check(part(1, "txt"), "application/txt", "Sales report for 2023-2024");
		check(part(1, "rtf"), "application/rtf", "{\\rtf1", "Sales report for 2023-2024.\\par");
		check(part(5, "csv"), "application/csv", "Coffee");
		check(part(5, "rtf"), "application/rtf", "{\\rtf1", "\\intbl Coffee\\cell");
		check(part(5, "xls"), "application/xls", XLS, "Coffee");
		check(part(5, "printerfriendly"), "text/html", "<title>Sales (lightweight)</title>", "Coffee");

		check(part(1, "pdf"), "text/html", "message framed", "Download as PDF is not supported");
	}

	@Test
	public void downloadSelectedParts() throws Exception {
		// outline ids: 1.1 text, 1.2 vizml table, 1.3 lightweight table, 1.4 chart
		check(selected("1.1+1.3+1.4", "pdf"), "application/pdf", "Sales report for 2023-2024", "Coffee", "Units Chart");
		check(selected("1.1+1.2+1.4", "rtf"), "application/rtf", "{\\rtf1", "Sales report for", "\\intbl Coffee\\cell", "\\pngblip");
		Response spw = check(selected("1.1+1.2+1.4", "spw"), "application/x-vnd.spss-statistics-publish", "manifest.xml");
		File file = File.createTempFile("selected", ".spw");
		Files.write(file.toPath(), spw.body);
		String page = PortalServer.get("/statistics-portal/launch?uriLocation=" + file.toURI()).text();
		assertTrue(page.contains(">Title<") && page.contains(">Units Chart<"));
		assertFalse(page.contains(">Sales (lightweight)<"));
		// the vizml table, part 4 in the original, is part 2 here: its stored light table calls i_tables[2]
		String table = PortalServer.get("/statistics-portal/view?uriLocation=" + file.toURI() + "&partId=2").text();
		assertTrue(table.contains("i_tables[2].onSetLayers") && !table.contains("i_tables[4]"));
		file.delete();

		check(selected("1.1", "xls"), "text/html", "message framed", "Download as XLS is not supported");
	}

	/** The first item is a hidden one a level down: the item paths start from it. */
	@Test
	public void downloadWhenTheFirstItemIsALevelDown() throws Exception {
		String uri = document("<item type=\"text\" label=\"Hidden\" visible=\"false\"><markup>Hidden text</markup></item>"
				+ "<item type=\"text\" label=\"Intro\" level=\"0\"><markup>Hello there</markup></item>");
		check(PortalServer.get(DOWNLOAD + "?uriLocation=" + uri + "&partId=1&requestType=rtf"), "application/rtf", "Hello there");
		check(PortalServer.post(DOWNLOAD, "uriLocation=" + uri + "&selectedItems=1.&requestType=pdf"), "application/pdf", "Hello there");
	}

	@Test
	public void failedExportsLeaveNoTempFiles() throws Exception {
		String uri = document(BROKEN_CHART);
		Set<String> before = tempFiles("spss");
		for (String format : new String[] { "rtf", "xls" })
			check(PortalServer.get(DOWNLOAD + "?uriLocation=" + uri + "&partId=0&requestType=" + format), "text/html", "no variable B");
		for (String format : new String[] { "rtf", "pdf" })
			check(PortalServer.post(DOWNLOAD, "uriLocation=" + uri + "&selectedItems=1.&requestType=" + format), "text/html", "no variable B");
		assertTrue(leftBehind(before, "spss").isEmpty());
	}
}
