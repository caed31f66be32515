/*
 * Stand-in for the visualization engine's action that makes a table interactive: it adds a
 * <pivotController/> (pivot menus on dimension labels) and a <layerController/> (layer selection).
 */
package com.qualara.vis.action.interactivity;

import com.qualara.vis.action.SpecificationAction;
import com.qualara.vis.specification.VisualizationSpecification;

import org.w3c.dom.Element;

public class AddPivotControllerAction extends SpecificationAction {

	public AddPivotControllerAction() {
	}

	@Override
	public void modify(VisualizationSpecification spec) {
		Element root = spec.getElement();
		for (String name : new String[] { "pivotController", "layerController" }) {
			if (root.getElementsByTagName(name).getLength() == 0) {
				root.appendChild(root.getOwnerDocument().createElement(name));
			}
		}
	}
}
