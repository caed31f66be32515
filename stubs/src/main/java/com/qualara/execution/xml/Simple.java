/*
 * Stand-in for the process platform's schedule-parameters simple value, typed by its object type
 * (for credentials: credentials.username, credentials.domain, credentials.provider).
 */
package com.qualara.execution.xml;

public class Simple {

	private String i_objectType;

	private String i_value;

	Simple(String objectType, String value) {
		i_objectType = objectType;
		i_value = value;
	}

	public String getObjectType() {
		return i_objectType;
	}

	public String getValue() {
		return i_value;
	}
}
