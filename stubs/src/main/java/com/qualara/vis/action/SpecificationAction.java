/*
 * Stand-in for the visualization engine's specification action: a change to a specification.
 */
package com.qualara.vis.action;

import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.specification.VisualizationSpecification;

public abstract class SpecificationAction {

	public abstract void modify(VisualizationSpecification spec) throws VisualizationException;
}
