/*
 * Stand-in for the visualization engine's visualization: a specification with the data sources the
 * caller adds; processors render its table.
 */
package com.qualara.vis;

import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.processors.TableProcessor;
import com.qualara.vis.specification.PivotTableSpecification;
import com.qualara.vis.specification.VisualizationSpecification;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Visualization {

	private final VisualizationSpecification i_spec;
	private final List<Source> i_sources = new ArrayList<Source>();

	Visualization(VisualizationSpecification spec) {
		i_spec = spec;
	}

	public VisualizationSpecification getSpecification() {
		return i_spec;
	}

	public void addUserSource(Source source) {
		i_sources.add(source);
	}

	public List<Source> getUserSources() {
		return i_sources;
	}

	/** The width in pixels: a table's measured width, a chart's width attribute (400 by default). */
	public int getOutputWidth(FontRenderContext frc) throws VisualizationException {
		PivotTableSpecification[] tables = (PivotTableSpecification[]) i_spec.findDescendantsOfType(PivotTableSpecification.class);
		if (tables.length > 0) {
			LightPivotTable table = tables[0].open();
			try {
				return table.getTableSize().width;
			} finally {
				table.destroy();
			}
		}
		Element chart = (Element) i_spec.getElement().getElementsByTagName("chart").item(0);
		return chart != null && chart.hasAttribute("width") ? Integer.parseInt(chart.getAttribute("width")) : 400;
	}

	public void runProcessor(TableProcessor processor) throws VisualizationException {
		processor.process(i_spec);
	}
}
