/*
 * Stand-in for the pivot table engine's cell text function: fills a CellData from a cell handle
 * of a table (dimension label, category, data cell, title, caption or footnote).
 */
package com.qualara.bagpipe.factory;

import com.qualara.java_client.core.documents.output.lighttable.CellFormatter;

public class CellText {

	public static void fillInCellData(CellData cell, long tableHandle, long cellHandle, CellFormatter formatter) {
		PivotTable table = PivotTable.table(tableHandle);
		PivotTable.Item item = table == null ? null : table.getItem(cellHandle);
		cell.i_handle = cellHandle;
		cell.i_text = "";
		cell.i_markers = null;
		cell.i_numeric = Boolean.FALSE;
		if (item == null) {
			return;
		}
		cell.i_text = item.i_text;
		cell.i_markers = item.i_markers;
		cell.i_numeric = item.i_numeric;
		if (item.i_numeric && item.i_decimals >= 0) {
			cell.i_text = (formatter != null ? formatter : new CellFormatter()).format(Double.parseDouble(item.i_text), item.i_decimals);
		}
	}
}
