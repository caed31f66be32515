/*
 * Stand-in for the content repository's schema type MimeType: a file's mime type.
 */
package com.qualara.repository.schema;

public class MimeType {

	private String i_value;

	public String getValue() {
		return i_value;
	}

	public void setValue(String value) {
		i_value = value;
	}
}
