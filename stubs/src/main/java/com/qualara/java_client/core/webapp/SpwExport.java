/*
 * Stand-in (plain) for the statistics server's document export: picks the items of an output document
 * (the viewer's .spw format: a zip whose manifest.xml lists the items) by their outline paths and
 * writes them as a new output document, or as a plain file of their labels and contents.
 */
package com.qualara.java_client.core.webapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.IExportOptions.ExportDocumentType;

class SpwExport {

	private final File i_input;
	private final Document i_manifest;
	/** The manifest's item elements that were chosen, in document order. */
	private final List<Element> i_selected = new ArrayList<Element>();

	SpwExport(File input, int[][] itemPaths) throws Exception {
		i_input = input;
		try (ZipFile zip = new ZipFile(input)) {
			i_manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(zip.getInputStream(zip.getEntry("manifest.xml")));
		}
		// Outline paths as the viewer numbers them: a sibling counts up the last entry, a deeper
		// item starts a new level at 0, a shallower one counts up its own level.
		int[] path = new int[0];
		for (Node node = i_manifest.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !((Element) node).getTagName().equals("item"))
				continue;
			Element item = (Element) node;
			String levelText = item.getAttribute("level");
			int level = levelText.length() == 0 ? 1 : Integer.parseInt(levelText);
			int[] next = Arrays.copyOf(path, level + 1);
			if (path.length > 0 && level + 1 <= path.length)
				next[level]++;
			path = next;
			for (int[] chosen : itemPaths) {
				if (Arrays.equals(chosen, path)) {
					i_selected.add(item);
					break;
				}
			}
		}
	}

	void write(File output, Object[] items, DocumentExportOptions options) throws Exception {
		try (OutputStream out = new FileOutputStream(output)) {
			if (options.getDocumentType() == ExportDocumentType.SPW)
				writeSpw(out);
			else
				writeText(out);
		}
	}

	/** The same archive with only the chosen items in its manifest. */
	private void writeSpw(OutputStream out) throws Exception {
		Element root = i_manifest.getDocumentElement();
		for (Node node = root.getFirstChild(); node != null;) {
			Node next = node.getNextSibling();
			if (node instanceof Element && ((Element) node).getTagName().equals("item") && !i_selected.contains(node))
				root.removeChild(node);
			node = next;
		}
		try (ZipFile zip = new ZipFile(i_input); ZipOutputStream zos = new ZipOutputStream(out)) {
			zos.putNextEntry(new ZipEntry("manifest.xml"));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(i_manifest), new StreamResult(zos));
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().equals("manifest.xml"))
					continue;
				zos.putNextEntry(new ZipEntry(entry.getName()));
				zip.getInputStream(entry).transferTo(zos);
			}
		}
	}

	/** Each chosen item's label, then its contents as text. */
	private void writeText(OutputStream out) throws IOException {
		PrintWriter writer = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8));
		for (String[] item : labelsAndContents()) {
			writer.println(item[0]);
			writer.println(item[1]);
			writer.println();
		}
		writer.flush();
	}

	List<String[]> labelsAndContents() throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		try (ZipFile zip = new ZipFile(i_input)) {
			for (Element item : i_selected) {
				String text = "";
				Element markup = (Element) item.getElementsByTagName("markup").item(0);
				if (markup != null)
					text = markup.getTextContent();
				else if (item.getAttribute("markup").length() > 0 && item.getAttribute("type").equals("text"))
					text = new String(zip.getInputStream(zip.getEntry(item.getAttribute("markup"))).readAllBytes(),
							StandardCharsets.UTF_8);
				result.add(new String[] { item.getAttribute("label"), text.replaceAll("<[^>]*>", "").trim() });
			}
		}
		return result;
	}
}
