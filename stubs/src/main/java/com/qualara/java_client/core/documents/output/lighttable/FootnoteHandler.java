/*
 * Stand-in for the light table's footnote handler: the footnote markers of a grid cell.
 */
package com.qualara.java_client.core.documents.output.lighttable;

import com.qualara.bagpipe.factory.CellData;

public class FootnoteHandler {

	private final LightPivotTable i_table;

	FootnoteHandler(LightPivotTable table) {
		i_table = table;
	}

	/** The markers of the cell at (row, col), "" when it has none. */
	public String getMarkerText(int row, int col) {
		CellData cell = i_table.getCell(row, col);
		return cell == null || cell.getMarkers() == null ? "" : cell.getMarkers();
	}

	/** Markers are written as superscripts. */
	public boolean getUseSuperScripts() {
		return true;
	}
}
