/*
 * Stand-in for the portal platform's configuration service: reads one properties file, named by the
 * system property com.qualara.configsys.file. A system property of the same name overrides a value.
 */
package com.qualara.configsys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

	public static final String CONFIG_FILE_PROPERTY = "com.qualara.configsys.file";

	private static Properties c_properties;

	private static synchronized Properties getProperties() {
		if (c_properties == null) {
			Properties properties = new Properties();
			String fileName = System.getProperty(CONFIG_FILE_PROPERTY);
			if (fileName != null) {
				try (InputStream in = new FileInputStream(fileName)) {
					properties.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read configuration " + fileName, e);
				}
			}
			c_properties = properties;
		}
		return c_properties;
	}

	public static String getPropertyValue(String key) {
		String value = System.getProperty(key);
		return value != null ? value : getProperties().getProperty(key);
	}

	public static boolean getBooleanPropertyValue(String key) {
		return Boolean.parseBoolean(getPropertyValue(key));
	}

	/** A path setting, resolved against the folder of the configuration file when relative. */
	public static File getFile(String key) {
		String value = getPropertyValue(key);
		if (value == null) {
			return null;
		}
		File file = new File(value);
		if (!file.isAbsolute()) {
			File base = new File(System.getProperty(CONFIG_FILE_PROPERTY, "x")).getAbsoluteFile().getParentFile();
			file = new File(base, value);
		}
		return file.getAbsoluteFile();
	}
}
