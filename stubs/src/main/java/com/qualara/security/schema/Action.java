/*
 * Stand-in for the capability schema: one action a user may take.
 */
package com.qualara.security.schema;

public class Action {

	private final String i_resourceID;

	public Action(String resourceID) {
		i_resourceID = resourceID;
	}

	public String getResourceID() {
		return i_resourceID;
	}
}
