/*
 * Stand-in for the visualization engine's map statistic: a <mapStatistic source="..."/> element
 * naming the map file a chart draws on (this plain renderer draws no maps).
 */
package com.qualara.vis.specification.statistic;

import com.qualara.vis.specification.Specification;

import org.w3c.dom.Element;

public class MapStatisticSpecification extends Specification {

	public MapStatisticSpecification(Element element) {
		super(element);
	}

	public String getSource() {
		return i_element.getAttribute("source");
	}

	public void setSource(String source) {
		i_element.setAttribute("source", source);
	}
}
