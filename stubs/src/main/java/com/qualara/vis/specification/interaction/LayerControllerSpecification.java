/*
 * Stand-in for the visualization engine's layer controller: a <layerController/> element; the HTML
 * table processor then writes a layer selection box for each layer dimension.
 */
package com.qualara.vis.specification.interaction;

import com.qualara.vis.specification.Specification;

import org.w3c.dom.Element;

public class LayerControllerSpecification extends Specification {

	public LayerControllerSpecification(Element element) {
		super(element);
	}
}
