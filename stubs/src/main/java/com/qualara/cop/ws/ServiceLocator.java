/*
 * Stand-in for the routing service's locator: the port answers from the clusters ("cop.clusters") and
 * managed servers ("cop.servers") the configuration lists, both comma-separated keys.
 */
package com.qualara.cop.ws;

import org.apache.axis.client.Stub;

import com.qualara.configsys.Configuration;
import com.qualara.cop.schema.ClusterCriteria;
import com.qualara.cop.schema.ManagedServer;
import com.qualara.cop.schema.PropertyValue;
import com.qualara.cop.schema.Request;
import com.qualara.cop.schema.ServerCluster;
import com.qualara.cop.schema.ServiceRequest;
import com.qualara.cop.ws.axis.RoutingService;

public class ServiceLocator {

	public static RoutingService getRoutingService() {
		return new RoutingStub();
	}

	private static String[] keys(String value) {
		return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
	}

	/**
	 * Unlike a generated Axis stub, which sends each call to the remote service, this one answers
	 * every method from configuration settings and makes no network call.
	 */
	private static class RoutingStub extends Stub implements RoutingService {

		@Override
		public ServerCluster[] getServerClusters(Request request) {
			String[] keys = keys(Configuration.getPropertyValue("cop.clusters"));
			ServerCluster[] clusters = new ServerCluster[keys.length];
			for (int i = 0; i < keys.length; i++) {
				clusters[i] = new ServerCluster(keys[i]);
			}
			return clusters;
		}

		@Override
		public ManagedServer[] getServices(PropertyValue[] properties) {
			String[] keys = keys(Configuration.getPropertyValue("cop.servers"));
			ManagedServer[] servers = new ManagedServer[keys.length];
			for (int i = 0; i < keys.length; i++) {
				servers[i] = new ManagedServer(keys[i]);
			}
			return servers;
		}

		/** The first service of the request's type (and id, when it names one). */
		@Override
		public ManagedServer getService(ServiceRequest request, PropertyValue[] properties) {
			for (ManagedServer server : getServices(properties)) {
				if ((request.getType() == null || request.getType().equals(server.getServiceType()))
						&& (request.getId() == null || request.getId().equals(server.getProperty("id")))) {
					return server;
				}
			}
			return null;
		}

		@Override
		public ManagedServer getServiceById(ServiceRequest request) {
			return request.getId() == null ? null : getService(request, null);
		}

		/** The cluster's first member of the criteria's type. */
		@Override
		public ManagedServer getServiceFromServerCluster(ClusterCriteria criteria) {
			for (ServerCluster cluster : getServerClusters(null)) {
				if (criteria.getClusterId().getId().equals(cluster.getIdentifier())) {
					for (String key : keys(cluster.getProperty("servers"))) {
						ManagedServer server = new ManagedServer(key);
						if (criteria.getType() == null || criteria.getType().equals(server.getServiceType())) {
							return server;
						}
					}
				}
			}
			return null;
		}
	}
}
