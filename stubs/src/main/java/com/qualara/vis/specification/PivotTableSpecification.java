/*
 * Stand-in for the visualization engine's table node: the <pivotTable> element of a table
 * specification, the same pivot model the light table engine serializes.
 */
package com.qualara.vis.specification;

import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.vis.exception.VisualizationException;

import java.awt.font.FontRenderContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PivotTableSpecification extends Specification {

	public PivotTableSpecification(Element element) {
		super(element);
	}

	/** A light table over a copy of this model, at its current layer; the caller destroys it. */
	public LightPivotTable open() throws VisualizationException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VisualizationSpecification.write(i_element, new StreamResult(bytes));
		long handle = PivotTable.DeSerialize(bytes.toByteArray());
		if (handle == 0) {
			throw new VisualizationException("The specification's pivot table cannot be read");
		}
		LightPivotTable table = new LightPivotTable(0, handle, new FontRenderContext(null, true, false));
		table.restoreSettings();
		table.measureTable();
		return table;
	}

	/** Writes the table, with its current layer, back in place of this element (this node is then stale). */
	public void save(LightPivotTable table) throws VisualizationException {
		table.flushSettings();
		Element saved = VisualizationSpecification.parse(new InputSource(new ByteArrayInputStream(PivotTable.Serialize(table.getTableHandle()))));
		i_element.getParentNode().replaceChild(i_element.getOwnerDocument().importNode(saved, true), i_element);
	}
}
