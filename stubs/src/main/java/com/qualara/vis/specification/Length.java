/*
 * Stand-in for the visualization engine's length: a value in a unit.
 */
package com.qualara.vis.specification;

public class Length {

	private final float i_value;
	private final UnitType i_unit;

	public Length(float value, UnitType unit) {
		i_value = value;
		i_unit = unit;
	}

	/** The length in another unit. Both units are absolute (a pixel is 1/96 inch), so dpi does not change it. */
	public double getValueInUnits(UnitType unit, float dpi) {
		return i_value * i_unit.i_points / unit.i_points;
	}
}
