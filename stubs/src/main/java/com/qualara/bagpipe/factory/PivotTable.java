/*
 * Stand-in for the pivot table engine's table API (static functions on long handles). The model is
 * small: a title, dimensions with categories placed in rows, columns or layers, cell values,
 * captions and footnotes, a current layer and an optional table look. Its serialized form is the
 * <pivotTable> XML that a vizml table specification also embeds (format in the README).
 */
package com.qualara.bagpipe.factory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PivotTable {

	/** Pivot targets as the callers number them: 0 layers, 1 columns, 2 rows. */
	private static final String[] c_targetNames = { "layers", "columns", "rows" };
	/** Area names of the table look, indexed by area type (1 title ... 8 layer). */
	private static final String[] c_areaNames = { "", "title", "caption", "footnote", "corner", "columnHeader", "rowHeader", "data", "layer" };

	private static final Map<Long, PivotTable> c_tables = new ConcurrentHashMap<Long, PivotTable>();
	static final AtomicLong c_handles = new AtomicLong(1);

	/** One titled thing of the table: dimension label, category, data cell, title, caption, footnote. */
	static final class Item {
		final long i_handle = c_handles.getAndIncrement();
		String i_text = "";
		String i_markers;
		int i_decimals = -1;
		boolean i_numeric;
		/** categories of a dimension; for a category its dimension and index */
		final List<Item> i_children = new ArrayList<Item>();
		Item i_parent;
		int i_index;
	}

	private final Map<Long, Item> i_items = new HashMap<Long, Item>();
	private Item i_title;
	private final List<Item> i_dimensions = new ArrayList<Item>();
	/** per target the dimensions in position order, position 0 the innermost */
	private final List<List<Item>> i_targets = new ArrayList<List<Item>>();
	private final Map<String, Item> i_cells = new LinkedHashMap<String, Item>();
	private final List<Item> i_captions = new ArrayList<Item>();
	private final List<Item> i_footnotes = new ArrayList<Item>();
	private int i_currentLayer;
	private Element i_look;

	private PivotTable(Element root) {
		for (int i = 0; i < 3; i++) {
			i_targets.add(new ArrayList<Item>());
		}
		if (root.hasAttribute("title")) {
			i_title = item(root.getAttribute("title"), null);
		}
		i_currentLayer = root.hasAttribute("currentLayer") ? Integer.parseInt(root.getAttribute("currentLayer")) : 0;
		List<int[]> places = new ArrayList<int[]>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			switch (e.getTagName()) {
				case "dimension":
					Item dimension = item(e.getAttribute("label"), e);
					for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
						if (c instanceof Element && ((Element) c).getTagName().equals("category")) {
							Item category = item(((Element) c).getAttribute("label"), (Element) c);
							category.i_parent = dimension;
							category.i_index = dimension.i_children.size();
							dimension.i_children.add(category);
						}
					}
					dimension.i_index = i_dimensions.size();
					i_dimensions.add(dimension);
					places.add(new int[] { target(e.getAttribute("target")), Integer.parseInt(e.getAttribute("position")), dimension.i_index });
					break;
				case "cell":
					Item cell = item(e.getAttribute("value"), e);
					try {
						Double.parseDouble(cell.i_text);
						cell.i_numeric = true;
					} catch (NumberFormatException notNumeric) {
						cell.i_numeric = false;
					}
					if (e.hasAttribute("decimals")) {
						cell.i_decimals = Integer.parseInt(e.getAttribute("decimals"));
					}
					i_cells.put(e.getAttribute("at").trim(), cell);
					break;
				case "caption":
					i_captions.add(item(e.getTextContent(), null));
					break;
				case "footnote":
					Item footnote = item(e.getTextContent(), null);
					footnote.i_markers = e.getAttribute("marker");
					i_footnotes.add(footnote);
					break;
				case "look":
					i_look = e;
					break;
				default:
					break;
			}
		}
		// dimensions go into their targets in position order
		places.sort((a, b) -> a[1] - b[1]);
		for (int[] place : places) {
			i_targets.get(place[0]).add(i_dimensions.get(place[2]));
		}
	}

	private Item item(String text, Element element) {
		Item item = new Item();
		item.i_text = text;
		if (element != null && element.hasAttribute("footnote")) {
			item.i_markers = element.getAttribute("footnote");
		}
		i_items.put(item.i_handle, item);
		return item;
	}

	private static int target(String name) {
		for (int i = 0; i < c_targetNames.length; i++) {
			if (c_targetNames[i].equals(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown dimension target " + name);
	}

	static PivotTable table(long tableHandle) {
		return c_tables.get(tableHandle);
	}

	Item getItem(long handle) {
		return i_items.get(handle);
	}

	/** The layer dimensions, outermost first. */
	List<Item> layerDimensions() {
		List<Item> layers = new ArrayList<Item>(i_targets.get(0));
		Collections.reverse(layers);
		return layers;
	}

	/** The table's serialized bytes: UTF-8 <pivotTable> XML. */
	public static byte[] Serialize(long tableHandle) {
		PivotTable table = table(tableHandle);
		if (table == null) {
			return new byte[0];
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("pivotTable");
			doc.appendChild(root);
			if (table.i_title != null) {
				root.setAttribute("title", table.i_title.i_text);
			}
			root.setAttribute("currentLayer", Integer.toString(table.i_currentLayer));
			for (Item dimension : table.i_dimensions) {
				Element e = child(root, "dimension", dimension);
				e.setAttribute("label", dimension.i_text);
				for (int t = 0; t < 3; t++) {
					int position = table.i_targets.get(t).indexOf(dimension);
					if (position >= 0) {
						e.setAttribute("target", c_targetNames[t]);
						e.setAttribute("position", Integer.toString(position));
					}
				}
				for (Item category : dimension.i_children) {
					child(e, "category", category).setAttribute("label", category.i_text);
				}
			}
			for (Map.Entry<String, Item> cell : table.i_cells.entrySet()) {
				Element e = child(root, "cell", cell.getValue());
				e.setAttribute("at", cell.getKey());
				e.setAttribute("value", cell.getValue().i_text);
				if (cell.getValue().i_decimals >= 0) {
					e.setAttribute("decimals", Integer.toString(cell.getValue().i_decimals));
				}
			}
			for (Item caption : table.i_captions) {
				root.appendChild(doc.createElement("caption")).setTextContent(caption.i_text);
			}
			for (Item footnote : table.i_footnotes) {
				Element e = doc.createElement("footnote");
				e.setAttribute("marker", footnote.i_markers);
				e.setTextContent(footnote.i_text);
				root.appendChild(e);
			}
			if (table.i_look != null) {
				root.appendChild(doc.importNode(table.i_look, true));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot serialize pivot table", e);
		}
	}

	private static Element child(Element parent, String name, Item item) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (item.i_markers != null) {
			e.setAttribute("footnote", item.i_markers);
		}
		parent.appendChild(e);
		return e;
	}

	/** Reads serialized bytes into a new table; its handle, or 0 when the bytes are not a table. */
	public static long DeSerialize(byte[] data) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
			if (!root.getTagName().equals("pivotTable")) {
				return 0;
			}
			PivotTable table = new PivotTable(root);
			long handle = c_handles.getAndIncrement();
			c_tables.put(handle, table);
			return handle;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Moves the dimension at fromPosition of fromTarget to toPosition of toTarget (position 0 = innermost). */
	public static void Pivot(long tableHandle, int fromTarget, int fromPosition, int toTarget, int toPosition) {
		PivotTable table = table(tableHandle);
		if (table == null || fromPosition < 0 || fromPosition >= table.i_targets.get(fromTarget).size()) {
			return;
		}
		Item dimension = table.i_targets.get(fromTarget).remove(fromPosition);
		List<Item> to = table.i_targets.get(toTarget);
		to.add(Math.max(0, Math.min(toPosition, to.size())), dimension);
	}

	public static long[] GetRowDimensions(long tableHandle) {
		return dimensions(tableHandle, 2);
	}

	public static long[] GetColumnDimensions(long tableHandle) {
		return dimensions(tableHandle, 1);
	}

	public static long[] GetLayerDimensions(long tableHandle) {
		return dimensions(tableHandle, 0);
	}

	/** The dimension handles of a target, outermost first (the reverse of position order). */
	private static long[] dimensions(long tableHandle, int target) {
		PivotTable table = table(tableHandle);
		if (table == null) {
			return null;
		}
		List<Item> dimensions = table.i_targets.get(target);
		long[] handles = new long[dimensions.size()];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = dimensions.get(handles.length - 1 - i).i_handle;
		}
		return handles;
	}

	// Engine helpers used by the light table view and the visualization stand-in.

	/** The category handles of a dimension, in order. */
	public static long[] GetCategories(long tableHandle, long dimensionHandle) {
		Item dimension = table(tableHandle).getItem(dimensionHandle);
		return handles(dimension.i_children);
	}

	/** The data cell at one category of every dimension (any order), or 0 when the cell is empty. */
	public static long GetCell(long tableHandle, long[] categoryHandles) {
		PivotTable table = table(tableHandle);
		int[] at = new int[table.i_dimensions.size()];
		for (long handle : categoryHandles) {
			Item category = table.getItem(handle);
			at[category.i_parent.i_index] = category.i_index;
		}
		StringBuilder key = new StringBuilder();
		for (int index : at) {
			key.append(key.length() > 0 ? " " : "").append(index);
		}
		Item cell = table.i_cells.get(key.toString());
		return cell == null ? 0 : cell.i_handle;
	}

	/** The title handle, or 0 when the table has no title. */
	public static long GetTitle(long tableHandle) {
		Item title = table(tableHandle).i_title;
		return title == null ? 0 : title.i_handle;
	}

	public static long[] GetCaptions(long tableHandle) {
		return handles(table(tableHandle).i_captions);
	}

	public static long[] GetFootnotes(long tableHandle) {
		return handles(table(tableHandle).i_footnotes);
	}

	private static long[] handles(List<Item> items) {
		long[] handles = new long[items.size()];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = items.get(i).i_handle;
		}
		return handles;
	}

	/** The current layer kept with the table's settings. */
	public static int GetCurrentLayer(long tableHandle) {
		return table(tableHandle).i_currentLayer;
	}

	public static void SetCurrentLayer(long tableHandle, int layer) {
		table(tableHandle).i_currentLayer = layer;
	}

	/** The look of one area (1 title ... 8 layer) from the table's <look>, defaults where it says nothing. */
	public static AreaData GetAreaFormat(long tableHandle, int areaType) {
		Element area = null;
		Element look = table(tableHandle).i_look;
		for (Node n = look == null ? null : look.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && c_areaNames[areaType].equals(((Element) n).getAttribute("type"))) {
				area = (Element) n;
			}
		}
		return new AreaData(areaType, area);
	}

	/** Releases the table and its handle. */
	public static void Destroy(long tableHandle) {
		c_tables.remove(tableHandle);
	}
}
