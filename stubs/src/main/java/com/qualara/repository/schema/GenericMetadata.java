/*
 * Stand-in for the content repository's schema type GenericMetadata: named metadata; sent alone
 * it names a query.
 */
package com.qualara.repository.schema;

public class GenericMetadata extends MetadataBase {

	private String i_name;

	public String getName() {
		return i_name;
	}

	public void setName(String name) {
		i_name = name;
	}
}
