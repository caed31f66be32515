/*
 * Stand-in for the content repository's schema type Author: a resource's author.
 */
package com.qualara.repository.schema;

public class Author {

	private String i_value;

	public String getValue() {
		return i_value;
	}

	public void setValue(String value) {
		i_value = value;
	}
}
