/*
 * Stand-in for the routing service's managed server: the server "<key>" of the configuration, whose
 * fields are the settings "cop.server.<key>.<field>" (id, name, type, host, port, ssl, user, password).
 */
package com.qualara.cop.schema;

import com.qualara.configsys.Configuration;

public class ManagedServer {

	private final String i_key;

	public ManagedServer(String key) {
		i_key = key;
	}

	public String getProperty(String field) {
		return Configuration.getPropertyValue("cop.server." + i_key + "." + field);
	}

	public String getName() {
		return getProperty("name");
	}

	public String getServiceType() {
		return getProperty("type");
	}
}
