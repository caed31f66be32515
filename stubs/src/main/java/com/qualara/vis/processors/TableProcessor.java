/*
 * Stand-in for the visualization engine's table processor: renders the current layer of a table
 * specification, laid out by the light table view of its pivot model.
 */
package com.qualara.vis.processors;

import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.exception.VisualizationIOException;
import com.qualara.vis.specification.PivotTableSpecification;
import com.qualara.vis.specification.VisualizationSpecification;

import java.io.IOException;

public abstract class TableProcessor {

	public void process(VisualizationSpecification spec) throws VisualizationException {
		PivotTableSpecification[] tables = (PivotTableSpecification[]) spec.findDescendantsOfType(PivotTableSpecification.class);
		if (tables.length == 0) {
			throw new VisualizationException("The specification holds no table");
		}
		LightPivotTable table = tables[0].open();
		try {
			write(table, spec);
		} catch (IOException e) {
			throw new VisualizationIOException("Cannot write the table", e);
		} finally {
			table.destroy();
		}
	}

	/** Writes the table and flushes the writer. */
	protected abstract void write(LightPivotTable table, VisualizationSpecification spec) throws IOException;
}
