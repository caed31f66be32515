/*
 * Stand-in for the enterprise-view metadata schema: a request for the metadata of the dataset at a
 * location (a repository URI or a file: URI).
 */
package com.qualara.pev.schema;

public class MetadataQuery {

	private String i_location;

	public String getLocation() {
		return i_location;
	}

	public void setLocation(String location) {
		i_location = location;
	}
}
