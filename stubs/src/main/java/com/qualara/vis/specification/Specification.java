/*
 * Stand-in for the visualization engine's specification node: one element of a visualization
 * specification's XML.
 */
package com.qualara.vis.specification;

import org.w3c.dom.Element;

public class Specification {

	protected final Element i_element;

	public Specification(Element element) {
		i_element = element;
	}

	/** The element this specification node stands for. */
	public Element getElement() {
		return i_element;
	}
}
