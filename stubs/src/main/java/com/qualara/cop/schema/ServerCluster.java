/*
 * Stand-in for the routing service's server cluster: the cluster "<key>" of the configuration
 * (settings "cop.cluster.<key>.id", ".name", ".servers" = keys of its managed servers).
 */
package com.qualara.cop.schema;

import com.qualara.configsys.Configuration;

public class ServerCluster {

	private final String i_key;

	public ServerCluster(String key) {
		i_key = key;
	}

	public String getProperty(String field) {
		return Configuration.getPropertyValue("cop.cluster." + i_key + "." + field);
	}

	public String getIdentifier() {
		return getProperty("id");
	}

	public String getName() {
		return getProperty("name");
	}
}
