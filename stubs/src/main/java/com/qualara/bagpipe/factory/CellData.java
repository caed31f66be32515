/*
 * Stand-in for the pivot table engine's cell contents: the text, footnote markers and handle of one
 * cell, filled in by CellText.fillInCellData.
 */
package com.qualara.bagpipe.factory;

import java.awt.Color;

public class CellData {

	long i_handle;
	String i_text = "";
	String i_markers;
	Boolean i_numeric;

	public CellData() {
	}

	/** Cells of this model carry no colour of their own, so the area's colour applies (null). */
	public Color getBackgroundColor() {
		return null;
	}

	public long getCellHandle() {
		return i_handle;
	}

	public String getCellText() {
		return i_text;
	}

	/** The footnote markers of the cell, or null. */
	public String getMarkers() {
		return i_markers;
	}

	public Boolean isNumeric() {
		return i_numeric;
	}
}
