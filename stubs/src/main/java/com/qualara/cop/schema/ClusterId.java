/*
 * Stand-in for the routing service's cluster id.
 */
package com.qualara.cop.schema;

public class ClusterId {

	private String i_id;

	public String getId() {
		return i_id;
	}

	public void setId(String id) {
		i_id = id;
	}
}
