/*
 * Stand-in for the enterprise-view metadata schema: a variable's custom attribute and its values.
 */
package com.qualara.pev.schema;

public class CustomAttributesType {

	private final String i_name;
	private final String[] i_values;

	public CustomAttributesType(String name, String[] values) {
		i_name = name;
		i_values = values;
	}

	public String getName() {
		return i_name;
	}

	public String[] getValues() {
		return i_values;
	}
}
