/*
 * Stand-in for the light table's layer: the cells naming one layer, for each layer dimension
 * (outermost first) its label and the layer's category.
 */
package com.qualara.java_client.core.documents.output.lighttable;

import com.qualara.bagpipe.factory.CellData;

public class TableLayer {

	private final CellData[] i_cells;

	TableLayer(CellData[] cells) {
		i_cells = cells;
	}

	public CellData[] getLayerCells() {
		return i_cells;
	}
}
