/*
 * Stand-in for the user-preference schema: the values of a preference (none when it is unset).
 */
package com.qualara.userpref.schema;

public class ValueArray {

	private final Value[] i_values;

	public ValueArray(Value... values) {
		i_values = values;
	}

	public int getValueCount() {
		return i_values.length;
	}

	public Value getValue(int index) {
		return i_values[index];
	}
}
