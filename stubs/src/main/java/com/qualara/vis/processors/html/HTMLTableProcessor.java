/*
 * Stand-in for the visualization engine's HTML table renderer. It writes one HTML TABLE for the
 * current layer. With a <pivotController/> in the specification and the pivotMenuFunction
 * parameter set, each dimension label gets the pivot image (pivotImage, pivotImageAlt) whose
 * onclick calls menuFunction(event, from, new Array(targets...)) with NviznFacetItemPivotMenuInfo
 * items, as the light table exporter does. The layer row shows each layer dimension's label and
 * a SELECT of its categories (OPTION attributes VARIABLE and CATEGORY) whose onchange calls the
 * LAYER_CONTROL_CALLBACK_FUNCTION with the select element, when the specification has a
 * <layerController/> and the parameter is set; otherwise the current category as text.
 */
package com.qualara.vis.processors.html;

import com.qualara.bagpipe.factory.AreaData;
import com.qualara.bagpipe.factory.CellData;
import com.qualara.bagpipe.factory.CellText;
import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.vis.processors.TableProcessor;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vis.specification.interaction.LayerControllerSpecification;
import com.qualara.vis.specification.interaction.PivotControllerSpecification;
import com.qualara.vis.util.NamedColor;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class HTMLTableProcessor extends TableProcessor {

	private static final String[] c_alignments = { "CENTER", "RIGHT", "LEFT" };

	private final Writer i_writer;
	private final Map<String, String> i_parameters = new HashMap<String, String>();

	public HTMLTableProcessor(Writer writer) {
		i_writer = writer;
	}

	public void setParameter(String name, String value) {
		i_parameters.put(name, value);
	}

	@Override
	protected void write(LightPivotTable table, VisualizationSpecification spec) throws IOException {
		Map<Long, String> menus = new HashMap<Long, String>();
		String menuFunction = i_parameters.get("pivotMenuFunction");
		if (menuFunction != null && spec.findDescendantsOfType(PivotControllerSpecification.class).length > 0) {
			long[][] dimensions = { PivotTable.GetLayerDimensions(table.getTableHandle()),
					PivotTable.GetColumnDimensions(table.getTableHandle()), PivotTable.GetRowDimensions(table.getTableHandle()) };
			for (int target = 0; target < 3; target++) {
				for (int x = 0; x < dimensions[target].length; x++) {
					menus.put(dimensions[target][x], menu(menuFunction, target, dimensions[target].length - x - 1, dimensions));
				}
			}
		}
		String callback = spec.findDescendantsOfType(LayerControllerSpecification.class).length > 0
				? i_parameters.get("LAYER_CONTROL_CALLBACK_FUNCTION") : null;
		Dimension size = table.getTableCellDimensions();
		i_writer.write("<TABLE BORDER=\"1\" CELLSPACING=\"0\" CELLPADDING=\"2\">\n");
		for (int r = 0; r < size.height; r++) {
			i_writer.write("<TR>");
			for (int c = 0; c < size.width; c++) {
				Rectangle rect = table.getCellRect(r, c);
				if (rect == null) {
					continue;
				}
				CellData cell = table.getCell(r, c);
				int area = table.getCellAreaType(r, c);
				AreaData format = area == 8 ? table.getCaptionFormat() : format(table, area);
				int align = format.getHorizontalAlignment();
				if (align < 0 || align > 2) {
					align = cell != null && Boolean.TRUE.equals(cell.isNumeric()) ? 1 : 2;
				}
				i_writer.write("<TD" + (rect.width > 1 ? " COLSPAN=\"" + rect.width + "\"" : "")
						+ (rect.height > 1 ? " ROWSPAN=\"" + rect.height + "\"" : "") + " ALIGN=\"" + c_alignments[align]
						+ "\" BGCOLOR=\"" + NamedColor.getHexName(format.getBkndColor()) + "\">");
				if (area == 8) {
					writeLayerControl(table, menus, callback);
				} else if (cell != null) {
					String markers = cell.getMarkers() == null ? "" : escape(cell.getMarkers());
					String text = escape(cell.getCellText());
					i_writer.write(area == 3 ? markers + ". " + text : text + (markers.length() > 0 ? "<SUP>" + markers + "</SUP>" : ""));
					writePivotImage(menus.remove(cell.getCellHandle()));
				} else {
					i_writer.write("&nbsp;");
				}
				i_writer.write("</TD>");
			}
			i_writer.write("</TR>\n");
		}
		i_writer.write("</TABLE>\n");
		i_writer.flush();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static AreaData format(LightPivotTable table, int area) {
		switch (area) {
			case 1: return table.getTitleFormat();
			case 2: return table.getCaptionFormat();
			case 3: return table.getFootnoteFormat();
			case 4: return table.getCornerFormat();
			case 5: return table.getColumnHeaderFormat();
			case 6: return table.getRowHeaderFormat();
			default: return table.getDataFormat();
		}
	}

	/** menuFunction(event,from,new Array(targets)): the other targets' innermost and outermost places, or the layers. */
	private static String menu(String menuFunction, int target, int position, long[][] dimensions) {
		String[] names = { "LAYER", "COLUMN", "ROW" };
		StringBuilder menu = new StringBuilder(menuFunction).append("(event,");
		menu.append("new NviznFacetItemPivotMenuInfo('").append(target).append("','").append(position).append("'),new Array(");
		String separator = "";
		for (int to = 2; to >= 0; to--) {
			if (to == target) {
				continue;
			}
			if (to == 0) {
				menu.append(separator).append("new NviznFacetItemPivotMenuInfo('0','0','LAYER')");
			} else {
				menu.append(separator).append("new NviznFacetItemPivotMenuInfo('").append(to).append("','0','INNERMOST_").append(names[to]).append("')");
				if (dimensions[to].length > 0) {
					menu.append(",new NviznFacetItemPivotMenuInfo('").append(to).append("','").append(dimensions[to].length)
							.append("','OUTER_").append(names[to]).append("')");
				}
			}
			separator = ",";
		}
		return menu.append("))").toString();
	}

	private void writePivotImage(String menu) throws IOException {
		String image = i_parameters.get("pivotImage");
		if (menu != null && image != null) {
			String alt = i_parameters.get("pivotImageAlt");
			i_writer.write("<IMG SRC=\"" + escape(image) + "\" ALT=\"" + escape(alt == null ? "" : alt) + "\" onclick=\"" + menu + "\">");
		}
	}

	private void writeLayerControl(LightPivotTable table, Map<Long, String> menus, String callback) throws IOException {
		CellData[] cells = table.getCurrentLayer().getLayerCells();
		CellData category = new CellData();
		i_writer.write("<TABLE>");
		for (int i = 0; i + 1 < cells.length; i += 2) {
			String label = cells[i].getCellText();
			i_writer.write("<TR><TD>" + escape(label));
			writePivotImage(menus.remove(cells[i].getCellHandle()));
			i_writer.write("</TD><TD>");
			if (callback == null) {
				i_writer.write(escape(cells[i + 1].getCellText()));
			} else {
				i_writer.write("<SELECT onchange=\"" + escape(callback) + "(this)\">");
				for (long handle : PivotTable.GetCategories(table.getTableHandle(), cells[i].getCellHandle())) {
					CellText.fillInCellData(category, table.getTableHandle(), handle, table.getCellFormatter());
					String text = escape(category.getCellText());
					i_writer.write("<OPTION VARIABLE=\"" + escape(label) + "\" CATEGORY=\"" + text + "\""
							+ (handle == cells[i + 1].getCellHandle() ? " SELECTED=\"true\"" : "") + ">" + text + "</OPTION>");
				}
				i_writer.write("</SELECT>");
			}
			i_writer.write("</TD></TR>");
		}
		i_writer.write("</TABLE>");
	}
}
