/*
 * Stand-in for the chart engine's data source read from an item's binary data entry.
 */
package com.qualara.vizimager;

import com.qualara.vis.Source;

import org.w3c.dom.Element;

public class VizDataSource extends Source {

	VizDataSource(Element element) {
		super(element);
	}
}
