/*
 * Stand-in for the light table's measurer settings: column widths set by hand (in pixels), or
 * null for widths measured from the cell texts.
 */
package com.qualara.java_client.core.documents.output.lighttable;

public class TableMeasurer {

	private int[] i_widths;
	private boolean i_manual;

	public void setColumnWidths(int[] widths) {
		i_widths = widths;
	}

	public void setManualWidthsSet(boolean set) {
		i_manual = set;
	}

	/** The hand-set widths when they apply, else null. */
	int[] manualWidths() {
		return i_manual ? i_widths : null;
	}
}
