/*
 * Stand-in for the visualization engine's change event (its type names the change, e.g. "action").
 */
package com.qualara.vis.specification;

import java.util.EventObject;

public class SpecificationChangeEvent extends EventObject {

	public SpecificationChangeEvent(Object source, String type) {
		super(source);
	}
}
