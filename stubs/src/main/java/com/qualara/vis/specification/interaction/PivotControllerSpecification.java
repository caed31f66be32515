/*
 * Stand-in for the visualization engine's pivot controller: a <pivotController/> element; the
 * HTML table processor then puts pivot menus on the dimension labels.
 */
package com.qualara.vis.specification.interaction;

import com.qualara.vis.specification.Specification;

import org.w3c.dom.Element;

public class PivotControllerSpecification extends Specification {

	public PivotControllerSpecification(Element element) {
		super(element);
	}
}
