/*
 * Stand-in for the enterprise-view metadata schema: a variable's data type. The constants are in
 * alphabetical order, so getType() of STRING is 8 as the dialogs expect; toString() is the lower-case
 * name, as written in a dataset dictionary's type attribute.
 */
package com.qualara.pev.schema.types;

public enum PevDataType {
	BOOLEAN, DATE, DAYTIME, DECIMAL, DOUBLE, FLOAT, INTEGER, LONG, STRING, TIMESTAMP;

	public int getType() {
		return ordinal();
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
