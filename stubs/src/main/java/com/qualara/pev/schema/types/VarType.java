/*
 * Stand-in for the enterprise-view metadata schema: whether an entry is a variable (type 0) or a
 * multiple-response set (type 1).
 */
package com.qualara.pev.schema.types;

public enum VarType {
	VARIABLE, MULTIPLE_RESPONSE_SET;

	public int getType() {
		return ordinal();
	}
}
