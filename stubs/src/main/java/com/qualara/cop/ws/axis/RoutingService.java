/*
 * Stand-in for the routing service's port type.
 */
package com.qualara.cop.ws.axis;

import com.qualara.cop.schema.ClusterCriteria;
import com.qualara.cop.schema.ManagedServer;
import com.qualara.cop.schema.PropertyValue;
import com.qualara.cop.schema.Request;
import com.qualara.cop.schema.ServerCluster;
import com.qualara.cop.schema.ServiceRequest;

public interface RoutingService {

	ServerCluster[] getServerClusters(Request request);

	ManagedServer getService(ServiceRequest request, PropertyValue[] properties);

	ManagedServer getServiceById(ServiceRequest request);

	ManagedServer getServiceFromServerCluster(ClusterCriteria criteria);

	ManagedServer[] getServices(PropertyValue[] properties);
}
