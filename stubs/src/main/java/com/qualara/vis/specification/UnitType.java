/*
 * Stand-in for the visualization engine's length units, each with its size in points.
 */
package com.qualara.vis.specification;

public enum UnitType {
	/** a CSS pixel, 1/96 inch */
	PX(0.75),
	PT(1);

	final double i_points;

	UnitType(double points) {
		i_points = points;
	}
}
