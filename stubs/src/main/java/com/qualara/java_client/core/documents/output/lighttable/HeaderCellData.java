/*
 * Stand-in for the light table's header cell: a cell spanning rows and columns of the grid
 * (title, layer, corner, column and row headers, captions, footnotes).
 */
package com.qualara.java_client.core.documents.output.lighttable;

import com.qualara.bagpipe.factory.CellData;

public class HeaderCellData extends CellData {

	private int i_rowSpan = 1;
	private int i_columnSpan = 1;

	public HeaderCellData() {
	}

	void setSpans(int rowSpan, int columnSpan) {
		i_rowSpan = rowSpan;
		i_columnSpan = columnSpan;
	}

	public int getColumnSpan() {
		return i_columnSpan;
	}

	public int getRowSpan() {
		return i_rowSpan;
	}
}
