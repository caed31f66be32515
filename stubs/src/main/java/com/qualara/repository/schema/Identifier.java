/*
 * Stand-in for the content repository's schema type Identifier: the identifier (id or path) of a resource.
 */
package com.qualara.repository.schema;

public class Identifier {

	private String i_value;

	public String getValue() {
		return i_value;
	}

	public void setValue(String value) {
		i_value = value;
	}
}
