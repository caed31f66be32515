/*
 * Stand-in for the routing service's query for a service by id or type.
 */
package com.qualara.cop.schema;

public class ServiceRequest {

	private String i_id;
	private String i_type;

	public String getId() {
		return i_id;
	}

	public void setId(String id) {
		i_id = id;
	}

	public String getType() {
		return i_type;
	}

	public void setType(String type) {
		i_type = type;
	}
}
