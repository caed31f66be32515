/*
 * Stand-in for the routing service's query for a cluster's service of a type.
 */
package com.qualara.cop.schema;

public class ClusterCriteria {

	private ClusterId i_clusterId;
	private String i_type;

	public ClusterId getClusterId() {
		return i_clusterId;
	}

	public void setClusterId(ClusterId clusterId) {
		i_clusterId = clusterId;
	}

	public String getType() {
		return i_type;
	}

	public void setType(String type) {
		i_type = type;
	}
}
