/*
 * Stand-in (plain) for the statistics server's document export: picks the items of an output document
 * (the viewer's .spw format: a zip whose manifest.xml lists the items) by their outline paths and
 * writes them as a new output document, or as a PDF (PDFBox), RTF, XLS (POI) or text file of their
 * labels and contents: text items' text, tables' cells (current layer), charts and images as PNG
 * where the format holds an image.
 */
package com.qualara.java_client.core.webapp;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.qualara.bagpipe.factory.CellData;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.IExportOptions.ExportDocumentType;
import com.qualara.vis.Visualization;
import com.qualara.vis.VisualizationFactory;
import com.qualara.vis.specification.PivotTableSpecification;
import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vis.util.VizWriter;
import com.qualara.vizimager.VizDataProcessor;

class SpwExport {

	private final File i_input;
	private final Document i_manifest;
	/** The manifest's item elements that were chosen, in document order. */
	private final List<Element> i_selected = new ArrayList<Element>();
	/** Every item's outline path. */
	private final Map<Element, int[]> i_paths = new HashMap<Element, int[]>();

	/** One chosen item as exported: its label, rows of cells (a text line is a row of one) and an image. */
	private static class Part {
		String i_label;
		List<String[]> i_rows = new ArrayList<String[]>();
		byte[] i_png;
	}

	SpwExport(File input, int[][] itemPaths) throws Exception {
		i_input = input;
		try (ZipFile zip = new ZipFile(input)) {
			i_manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(zip.getInputStream(zip.getEntry("manifest.xml")));
		}
		// Outline paths as the viewer numbers them: a sibling counts up the last entry, a deeper
		// item starts a new level at 0, a shallower one counts up its own level.
		int[] path = new int[0];
		for (Element item : items()) {
			String levelText = item.getAttribute("level");
			int level = levelText.length() == 0 ? 1 : Integer.parseInt(levelText);
			int[] next = Arrays.copyOf(path, level + 1);
			if (path.length > 0 && level + 1 <= path.length)
				next[level]++;
			path = next;
			i_paths.put(item, path);
			for (int[] chosen : itemPaths) {
				if (Arrays.equals(chosen, path)) {
					i_selected.add(item);
					break;
				}
			}
		}
	}

	private List<Element> items() {
		List<Element> items = new ArrayList<Element>();
		for (Node node = i_manifest.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals("item"))
				items.add((Element) node);
		}
		return items;
	}

	void write(File output, Object[] items, DocumentExportOptions options) throws Exception {
		ExportDocumentType type = options.getDocumentType();
		try (OutputStream out = new FileOutputStream(output)) {
			if (type == ExportDocumentType.SPW)
				writeSpw(out);
			else if (type == ExportDocumentType.PDF)
				writePdf(parts(items), out);
			else if (type == ExportDocumentType.WordRTF)
				writeRtf(parts(items), out);
			else if (type == ExportDocumentType.Excel)
				writeXls(parts(items), out);
			else
				writeText(parts(items), out);
		}
	}

	/** The same archive with only the chosen items and the headings above them in its manifest. */
	private void writeSpw(OutputStream out) throws Exception {
		List<Element> all = items();
		for (Element item : all) {
			int[] path = i_paths.get(item);
			boolean keep = false;
			for (Element chosen : i_selected) {
				int[] chosenPath = i_paths.get(chosen);
				keep |= path.length <= chosenPath.length && Arrays.equals(path, Arrays.copyOf(chosenPath, path.length));
			}
			if (!keep)
				item.getParentNode().removeChild(item);
		}
		// A kept vizml table's stored light table calls i_tables[its part id]: the part id is now its new position.
		Map<String, String[]> partIds = new HashMap<String, String[]>();
		List<Element> kept = items();
		for (Element item : kept) {
			if (item.getAttribute("data").endsWith("_tableData.bin"))
				partIds.put(item.getAttribute("data").replace("_tableData.bin", "_lightTableData.bin"),
						new String[] { "i_tables[" + all.indexOf(item) + "]", "i_tables[" + kept.indexOf(item) + "]" });
		}
		try (ZipFile zip = new ZipFile(i_input); ZipOutputStream zos = new ZipOutputStream(out)) {
			zos.putNextEntry(new ZipEntry("manifest.xml"));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(i_manifest), new StreamResult(zos));
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().equals("manifest.xml"))
					continue;
				zos.putNextEntry(new ZipEntry(entry.getName()));
				String[] ids = partIds.get(entry.getName());
				if (ids != null)
					zos.write(entry(zip, entry.getName()).replace(ids[0], ids[1]).getBytes(StandardCharsets.UTF_8));
				else
					zip.getInputStream(entry).transferTo(zos);
			}
		}
	}

	/**
	 * The chosen items' contents. The given objects stand for the chosen items of their kind in order:
	 * light tables for the lightweight tables, visualizations for the other items; an item that got
	 * none is read from the document.
	 */
	private List<Part> parts(Object[] items) throws Exception {
		List<Part> parts = new ArrayList<Part>();
		int next = 0;
		try (ZipFile zip = new ZipFile(i_input)) {
			for (Element item : i_selected) {
				Part part = new Part();
				part.i_label = item.getAttribute("label");
				String type = item.getAttribute("type");
				boolean light = item.getAttribute("tableId").length() > 0;
				Object given = items != null && light == (items instanceof LightPivotTable[]) && next < items.length ? items[next++] : null;
				if (given instanceof LightPivotTable) {
					addRows(part, (LightPivotTable) given);
				} else if (type.equals("text")) {
					Node inline = item.getElementsByTagName("markup").item(0);
					String text = item.getAttribute("markup").length() > 0 ? entry(zip, item.getAttribute("markup"))
							: inline == null ? "" : inline.getTextContent();
					text = text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
							.replace("&quot;", "\"").replace("&amp;", "&").trim();
					for (String line : text.split("\r?\n"))
						part.i_rows.add(new String[] { line });
				} else if (type.equals("object") || type.equals("tree")) {
					part.i_png = zip.getInputStream(zip.getEntry(item.getAttribute("data"))).readAllBytes();
				} else if (!light && !type.equals("heading")) {
					Visualization vis = given instanceof Visualization && ((Visualization) given).getSpecification() != null
							? (Visualization) given : visualization(zip, item);
					Specification[] tables = vis.getSpecification().findDescendantsOfType(PivotTableSpecification.class);
					if (tables.length > 0) {
						LightPivotTable table = ((PivotTableSpecification) tables[0]).open();
						addRows(part, table);
						table.destroy();
					} else {
						// A chart draws from the item's data entry when it was given no data sources.
						if (vis.getUserSources().isEmpty() && item.getAttribute("data").length() > 0) {
							VizDataProcessor data = new VizDataProcessor();
							data.readDataSources(ByteBuffer.wrap(zip.getInputStream(zip.getEntry(item.getAttribute("data"))).readAllBytes()));
							data.getSources().forEach(vis::addUserSource);
						}
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						new VizWriter().writePNGFile(vis, png);
						part.i_png = png.toByteArray();
					}
				}
				parts.add(part);
			}
		}
		return parts;
	}

	private static String entry(ZipFile zip, String name) throws IOException {
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The item's specification from the document: its inline vizml or its markup entry. */
	private static Visualization visualization(ZipFile zip, Element item) throws Exception {
		Element vizml = (Element) item.getElementsByTagName("vizml").item(0);
		VisualizationSpecification spec = vizml != null
				? new VisualizationSpecification((Element) vizml.getElementsByTagName("visualization").item(0))
				: new VisualizationSpecification(zip.getInputStream(zip.getEntry(item.getAttribute("markup"))));
		return VisualizationFactory.getInstance().makeVisualization(spec);
	}

	/** The grid of the table's current layer, a covered position empty, the layer row with the layer's categories ("Year 2023"). */
	private static void addRows(Part part, LightPivotTable table) {
		Dimension size = table.getTableCellDimensions();
		for (int r = 0; r < size.height; r++) {
			String[] row = new String[size.width];
			for (int c = 0; c < size.width; c++) {
				CellData cell = table.getCell(r, c);
				row[c] = table.getCellRect(r, c) == null || cell == null ? "" : cell.getCellText();
				if (table.getCellAreaType(r, c) == 8 && cell != null) {
					List<String> layer = new ArrayList<String>();
					for (CellData layerCell : table.getCurrentLayer().getLayerCells())
						layer.add(layerCell.getCellText());
					row[c] = String.join(" ", layer);
				}
			}
			part.i_rows.add(row);
		}
	}

	/** Each chosen item's label, then its rows, cells separated by tabs. */
	private static void writeText(List<Part> parts, OutputStream out) {
		PrintWriter writer = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8));
		for (Part part : parts) {
			writer.println(part.i_label);
			for (String[] row : part.i_rows)
				writer.println(String.join("\t", row));
			writer.println();
		}
		writer.flush();
	}

	private static void writeRtf(List<Part> parts, OutputStream out) throws IOException {
		StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}\\fs20\n");
		for (Part part : parts) {
			rtf.append("{\\b ").append(rtf(part.i_label)).append("}\\par\n");
			for (String[] row : part.i_rows) {
				if (row.length == 1) {
					rtf.append(rtf(row[0])).append("\\par\n");
					continue;
				}
				rtf.append("\\trowd");
				for (int c = 1; c <= row.length; c++)
					rtf.append("\\cellx").append(c * 1600);
				for (String cell : row)
					rtf.append("\\intbl ").append(rtf(cell)).append("\\cell");
				rtf.append("\\row\n");
			}
			if (part.i_png != null) {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(part.i_png));
				rtf.append("{\\pict\\pngblip\\picw").append(image.getWidth()).append("\\pich").append(image.getHeight())
						.append("\\picwgoal").append(image.getWidth() * 15).append("\\pichgoal").append(image.getHeight() * 15).append('\n');
				for (byte b : part.i_png)
					rtf.append(String.format("%02x", b));
				rtf.append("}\\par\n");
			}
			rtf.append("\\par\n");
		}
		out.write(rtf.append('}').toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static String rtf(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}')
				escaped.append('\\').append(c);
			else if (c > 127)
				escaped.append("\\u").append((int) (short) c).append('?');
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	/** One sheet: each item's label, its rows from the first column on, its image below. */
	private static void writeXls(List<Part> parts, OutputStream out) throws IOException {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet("Output");
			HSSFPatriarch drawing = sheet.createDrawingPatriarch();
			int r = 0;
			for (Part part : parts) {
				sheet.createRow(r++).createCell(0).setCellValue(part.i_label);
				for (String[] cells : part.i_rows) {
					HSSFRow row = sheet.createRow(r++);
					for (int c = 0; c < cells.length; c++)
						row.createCell(c).setCellValue(cells[c]);
				}
				if (part.i_png != null) {
					int picture = workbook.addPicture(part.i_png, Workbook.PICTURE_TYPE_PNG);
					drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 0, r, (short) 1, r + 1), picture).resize();
					r += ImageIO.read(new ByteArrayInputStream(part.i_png)).getHeight() / 20 + 1;
				}
				r++;
			}
			workbook.write(out);
		}
	}

	/** A4 pages: each item's label in bold, its text lines, its table rows in columns, its image fitted to the page width. */
	private static void writePdf(List<Part> parts, OutputStream out) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
			float width = PDRectangle.A4.getWidth() - 2 * PdfPage.MARGIN;
			PdfPage page = new PdfPage(document);
			for (Part part : parts) {
				page = page.down(2 * PdfPage.LINE);
				page.text(bold, part.i_label, 0);
				for (String[] row : part.i_rows) {
					if (row.length == 1) {
						for (String text : wrap(font, row[0], width)) {
							page = page.down(PdfPage.LINE);
							page.text(font, text, 0);
						}
					} else {
						page = page.down(PdfPage.LINE);
						for (int c = 0; c < row.length; c++)
							page.text(font, row[c], c * width / row.length);
					}
				}
				if (part.i_png != null) {
					PDImageXObject image = PDImageXObject.createFromByteArray(document, part.i_png, part.i_label);
					float scale = Math.min(1, width / image.getWidth());
					page = page.down(image.getHeight() * scale + PdfPage.LINE);
					page.i_stream.drawImage(image, PdfPage.MARGIN, page.i_y, image.getWidth() * scale, image.getHeight() * scale);
				}
			}
			page.i_stream.close();
			document.save(out);
		}
	}

	/** The text's lines no wider than the width. */
	private static List<String> wrap(PDFont font, String text, float width) throws IOException {
		List<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" ")) {
			String longer = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && font.getStringWidth(PdfPage.latin1(longer)) / 100 > width) {
				lines.add(line);
				line = word;
			} else {
				line = longer;
			}
		}
		lines.add(line);
		return lines;
	}

	/** The page being written and how far down it is written (i_y, from the bottom). */
	private static class PdfPage {
		static final float MARGIN = 50, LINE = 14;
		final PDDocument i_document;
		final PDPageContentStream i_stream;
		float i_y = PDRectangle.A4.getHeight() - MARGIN;

		PdfPage(PDDocument document) throws IOException {
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			i_document = document;
			i_stream = new PDPageContentStream(document, page);
		}

		/** Moves down by the height, on a new page when this one has no room left for it. */
		PdfPage down(float height) throws IOException {
			PdfPage page = this;
			if (i_y - height < MARGIN) {
				i_stream.close();
				page = new PdfPage(i_document);
			}
			page.i_y -= height;
			return page;
		}

		/** Text at x from the left margin on the current line. */
		void text(PDFont font, String text, float x) throws IOException {
			i_stream.beginText();
			i_stream.setFont(font, 10);
			i_stream.newLineAtOffset(MARGIN + x, i_y);
			i_stream.showText(latin1(text));
			i_stream.endText();
		}

		/** The standard fonts' encoding holds Latin-1 letters only. */
		static String latin1(String text) {
			return text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
		}
	}
}
