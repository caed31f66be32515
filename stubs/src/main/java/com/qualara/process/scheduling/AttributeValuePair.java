/*
 * Stand-in for the process-management schema's work attribute: a name and its value.
 */
package com.qualara.process.scheduling;

public class AttributeValuePair {

	private String i_attributeName;
	private String i_value;

	public String getAttributeName() {
		return i_attributeName;
	}

	public void setAttributeName(String name) {
		i_attributeName = name;
	}

	public String getValue() {
		return i_value;
	}

	public void setValue(String value) {
		i_value = value;
	}
}
