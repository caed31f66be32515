/*
 * Stand-in for the visualization engine's factory.
 */
package com.qualara.vis;

import com.qualara.vis.specification.VisualizationSpecification;

public class VisualizationFactory {

	private static final VisualizationFactory c_instance = new VisualizationFactory();

	public static VisualizationFactory getInstance() {
		return c_instance;
	}

	public Visualization makeVisualization(VisualizationSpecification spec) {
		return new Visualization(spec);
	}
}
