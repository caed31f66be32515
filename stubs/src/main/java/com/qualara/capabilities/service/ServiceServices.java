/*
 * Stand-in for the platform's service registry: the URL of a service is the setting
 * "service.<name>" of the configuration; a relative path there names a folder beside the configuration.
 */
package com.qualara.capabilities.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import com.qualara.configsys.Configuration;

public class ServiceServices {

	public static URL getURL(String serviceName) throws ServiceException {
		String value = Configuration.getPropertyValue("service." + serviceName);
		if (value == null) {
			throw new ServiceException("No service configured: " + serviceName);
		}
		try {
			if (value.matches("^[a-z]+:.*")) {
				return new URL(value);
			}
			return Configuration.getFile("service." + serviceName).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}
}
