/*
 * Stand-in for the visualization engine's data source: a named table of values, held as its
 * <source> element (format in the README).
 */
package com.qualara.vis;

import org.w3c.dom.Element;

public class Source {

	private final Element i_element;

	public Source(Element element) {
		i_element = element;
	}

	public Element getElement() {
		return i_element;
	}
}
