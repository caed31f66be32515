/*
 * Stand-in for the capability service's locator: the port answers for the user the token hands it.
 */
package com.qualara.security.ws.axis;

import java.net.URL;

import org.apache.axis.client.Stub;

import com.qualara.security.schema.Capabilities;

public class CapabilityInformationServiceLocator {

	public CapabilityInformation getCapabilityInformation(URL url) {
		return new CapabilityStub();
	}

	private static class CapabilityStub extends Stub implements CapabilityInformation {

		@Override
		public Capabilities getCapabilities() {
			return new Capabilities(getUsername());
		}
	}
}
