/*
 * Stand-in for the enterprise-view metadata schema: a variable's measurement level; getType()
 * orders nominal, ordinal, scale; toString() is the lower-case name, as in a dataset dictionary.
 */
package com.qualara.pev.schema.types;

public enum MeasurementLevel {
	NOMINAL, ORDINAL, SCALE;

	public int getType() {
		return ordinal();
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
