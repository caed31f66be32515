/*
 * Stand-in for the platform's component registry: a component's folder is the setting
 * "component.<guid>.directory", else the folder "components/<guid>" beside the configuration.
 */
package com.qualara.setup.component.services;

import java.io.File;

import com.qualara.configsys.Configuration;

public class Services {

	public static File getComponentDirectory(String guid) {
		File dir = Configuration.getFile("component." + guid + ".directory");
		return dir != null ? dir : new File(Configuration.getFile("."), "components/" + guid);
	}
}
