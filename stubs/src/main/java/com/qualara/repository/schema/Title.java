/*
 * Stand-in for the content repository's schema type Title: a resource's title.
 */
package com.qualara.repository.schema;

public class Title {

	private String i_value;

	public String getValue() {
		return i_value;
	}

	public void setValue(String value) {
		i_value = value;
	}
}
