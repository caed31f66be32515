/*
 * Stand-in for the visualization engine's delimited text renderer: the current layer of a table,
 * one grid row a line, the cells of a row joined by the delimiter (a tab unless set) and quoted
 * CSV-style when needed. The layer row lists each layer dimension's label and current category.
 */
package com.qualara.vis.processors.table;

import com.qualara.bagpipe.factory.CellData;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.vis.processors.TableProcessor;
import com.qualara.vis.specification.VisualizationSpecification;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DelimitedTableProcessor extends TableProcessor {

	private final PrintWriter i_writer;
	private String i_delimiter = "\t";

	public DelimitedTableProcessor(PrintWriter writer) {
		i_writer = writer;
	}

	public void setDelimiter(String delimiter) {
		i_delimiter = delimiter;
	}

	@Override
	protected void write(LightPivotTable table, VisualizationSpecification spec) {
		Dimension size = table.getTableCellDimensions();
		for (int r = 0; r < size.height; r++) {
			List<String> texts = new ArrayList<String>();
			for (int c = 0; c < size.width; c++) {
				CellData cell = table.getCell(r, c);
				if (table.getCellAreaType(r, c) == 8 && cell != null) {
					for (CellData layerCell : table.getCurrentLayer().getLayerCells()) {
						texts.add(quote(layerCell.getCellText()));
					}
				} else if (table.getCellRect(r, c) != null) {
					texts.add(cell == null ? "" : quote(cell.getCellText()));
				}
			}
			i_writer.print(String.join(i_delimiter, texts));
			i_writer.print("\r\n");
		}
		i_writer.flush();
	}

	private String quote(String text) {
		if (text.contains(i_delimiter) || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}
}
