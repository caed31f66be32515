/*
 * Stand-in for the content repository's schema type GenericStringMetadata: named metadata with a
 * string value.
 */
package com.qualara.repository.schema;

public class GenericStringMetadata extends GenericMetadata {

	private String i_value;

	public String getValue() {
		return i_value;
	}

	public void setValue(String value) {
		i_value = value;
	}
}
