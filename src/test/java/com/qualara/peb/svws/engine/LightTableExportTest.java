/*
 * Runs the HTML and delimited exporters for lightweight tables on the sample table, and checks how
 * a table item reads its table, drops it and reads it again. Each test builds an output document
 * in memory by zipping an entry and wrapping it in a paged stream. That stream goes to a table
 * item, whose getLightPivotTable parses the table. The export options switch captions and
 * footnotes on or off, and the tests check what each setting adds or leaves out.
 */
package com.qualara.peb.svws.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.shared.export.DocumentExportOptions;

/**
 * The project's light table exporters, on the sample table:
 * rows Region and Product, columns Statistics, layers Year, a caption and footnotes.
 */
public class LightTableExportTest {

	/**
	 * The name of the zip entry, and also of the sample file under stubs/samples.
	 */
	private static final String ENTRY = "table_lightTableData.bin";

	/** A lightweight table item over an output document holding the sample table's bytes. */
	private static SVWSDataItem sample() throws Exception {
		// An in-memory zip with one entry, laid out the same way as document() below.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(ENTRY));
			out.write(Files.readAllBytes(Paths.get("stubs/samples", ENTRY)));
		}
		PagedIOStream pios = new PagedIOStream(new ByteArrayInputStream(zip.toByteArray()));
		// The last argument is "7" here; the item in the failed-update test passes null instead,
		// and its deserialize throws.
		return new SVWSDataItem(pios, "Sales", 1, 3, SVWSDataItem.DataType.table, null, null, ENTRY, null, true, "7");
	}

	private static DocumentExportOptions options(boolean footnotesAndCaptions) {
		DocumentExportOptions options = new DocumentExportOptions();
		options.setIncludeFootnotesAndCaptions(footnotesAndCaptions);
		return options;
	}

	private static String html(LightPivotTable table, boolean footnotesAndCaptions) {
		StringWriter out = new StringWriter();
		LightTableHTMLExporter exporter = new LightTableHTMLExporter(table, null, out);
		// These parameters become the JavaScript callbacks and pivot image attributes in the
		// markup that the assertions look for.
		exporter.setParameter(LightTableHTMLExporter.LAYER_CONTROL_CALLBACK_FUNCTION, "i_tables[3].onSetLayers");
		exporter.setParameter(LightTableHTMLExporter.PIVOT_MENU_FUNCTION, "i_tables[3].onPivot");
		exporter.setParameter(LightTableHTMLExporter.PIVOT_IMAGE, "images/pivotCtrl.png");
		exporter.setParameter(LightTableHTMLExporter.PIVOT_IMAGE_ALT, "Pivot");
		// exportTable reports success; a false return fails the test before the output is checked.
		assertTrue(exporter.exportTable(options(footnotesAndCaptions)));
		return out.toString();
	}

	@Test
	public void htmlExportHasHeadersLayerControlAndNotesByOption() throws Exception {
		LightPivotTable table = sample().getLightPivotTable();
		String html = html(table, true);
		// Statistics spans two columns (Units and Revenue), and Region spans four rows: two
		// regions times two products.
		assertTrue(html, html.contains("COLSPAN=\"2\" BGCOLOR=\"#ffffff\" STYLE=\"font-family: SansSerif; font-size: 9.0pt\">Statistics"));
		assertTrue(html, html.contains("ROWSPAN=\"4\" BGCOLOR=\"#ffffff\" STYLE=\"font-family: SansSerif; font-size: 9.0pt\">Region"));
		// With footnotes on, Revenue carries the marker a as a superscript, and the footnote text
		// appears below the table.
		assertTrue(html, html.contains(">Revenue<SUP>a</SUP></TD>"));
		assertTrue(html, html.contains("onclick=\"i_tables[3].onPivot(event,new NviznFacetItemPivotMenuInfo('2','1'),new Array("));
		assertTrue(html, html.contains("<SELECT STYLE=\"width:100%\" onchange=\"i_tables[3].onSetLayers(this)\">"));
		assertTrue(html, html.contains("<OPTION VARIABLE=\"Year\" CATEGORY=\"2024 \">2024 </OPTION>"));
		assertTrue(html, html.contains(">Source: sample shop data</TD>"));
		assertTrue(html, html.contains(">a. Revenue in thousands.</TD>"));

		// With the option off, the marker, caption, footnote and title are all absent.
		html = html(table, false);
		assertTrue(html, html.contains(">Revenue</TD>"));
		assertFalse(html, html.contains("Source: sample shop data"));
		assertFalse(html, html.contains("Revenue in thousands."));
		assertFalse(html, html.contains("Sales by region and product"));
	}

	@Test
	public void delimitedExportHasHeadersLayerAndNotesByOption() throws Exception {
		LightPivotTable table = sample().getLightPivotTable();
		StringWriter out = new StringWriter();
		DelimitedLightTableExporter exporter = new DelimitedLightTableExporter(new PrintWriter(out), table, ",");
		assertTrue(exporter.exportTable(options(true)));
		// The platform line separator is normalized to \n, so the expected text is written only
		// once.
		String text = out.toString().replace(System.getProperty("line.separator"), "\n");
		// The layer line gives Year and its current category. A row repeats a label only where its
		// group starts: the Coffee row under North omits Region, North and Product, and the South
		// row omits Region.
		assertTrue(text, text.startsWith("\"Sales by region and product\"\nYear  2023\n\n,Statistics\nUnits,Revenue\n"
				+ "Region,North,Product,Tea,120,3.6\nCoffee,80,2.4\nSouth,Product,Tea,95,2.9\nCoffee,140,4.2\n"
				+ "\"Source: sample shop data\"\n\"Revenue in thousands.\"\n"));

		// Clears the writer, so the second export by the same exporter is checked on its own.
		out.getBuffer().setLength(0);
		exporter.exportTable(options(false));
		assertFalse(out.toString().contains("Source"));
		assertFalse(out.toString().contains("Sales by region"));
	}

	/** An output document holding one entry. */
	private static PagedIOStream document(String entry, byte[] bytes) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(bytes);
		}
		return new PagedIOStream(new ByteArrayInputStream(zip.toByteArray()));
	}

	@Test
	public void layerControlHasOnePivotCellAndASemicolonCellIsQuoted() throws Exception {
		String html = html(sample().getLightPivotTable(), true);
		// The Year layer label is followed by a single cell that begins with the pivot image.
		assertTrue(html, html.contains("<TD ALIGN=\"right\">Year</TD>\n<TD>\n<IMG "));

		// The sample is read as UTF-8 text, so one cell value can be edited before it is zipped
		// again.
		String table = new String(Files.readAllBytes(Paths.get("stubs/samples", ENTRY)), "UTF-8");
		SVWSDataItem item = new SVWSDataItem(document(ENTRY, table.replace("\"Tea\"", "\"Tea;Milk\"").getBytes("UTF-8")),
				"Sales", 1, 3, SVWSDataItem.DataType.table, null, null, ENTRY, null, true, "7");
		StringWriter out = new StringWriter();
		new DelimitedLightTableExporter(new PrintWriter(out), item.getLightPivotTable(), ";").exportTable(options(false));
		// With ";" as the delimiter, the cell containing ";" is quoted while the other cells are
		// not.
		assertTrue(out.toString(), out.toString().contains("Region;North;Product;\"Tea;Milk\";120;3.6"));
	}

	@Test
	public void aDestroyedTableIsReadAgainAndAFailedUpdateThrows() throws Exception {
		SVWSDataItem item = sample();
		item.getLightPivotTable();
		// After destroyLightPivotTable, getLightPivotTable reads the table from the document
		// again, so the HTML still has the Coffee row.
		item.destroyLightPivotTable();
		assertTrue(html(item.getLightPivotTable(), false).contains(">Coffee</TD>"));

		byte[] table = Files.readAllBytes(Paths.get("stubs/samples", ENTRY));
		SVWSDataItem vizmlTable = new SVWSDataItem(document(ENTRY, table), "Sales", 1, 4, SVWSDataItem.DataType.table,
				null, null, ENTRY, null, true, null);
		// An item built with part 4 and null as its last argument throws IOException from
		// deserialize on the same sample bytes.
		assertThrows(IOException.class, () -> vizmlTable.deserialize(table));
	}

	@Test
	public void markupStaysAfterTheSpecificationIsBuilt() throws Exception {
		String chart = new String(Files.readAllBytes(Paths.get("stubs/samples/chart.xml")), "UTF-8");
		SVWSDataItem graph = new SVWSDataItem(document("out_6_vizml.xml", chart.getBytes("UTF-8")), "Chart", 1, 6,
				SVWSDataItem.DataType.graph, "out_6_vizml.xml", null, null, null, true, null);
		// Building the specification must leave the markup untouched, so the text read back equals
		// the file.
		graph.getVisualizationSpecification();
		assertEquals(chart, graph.getMarkupAsString());
	}
}
