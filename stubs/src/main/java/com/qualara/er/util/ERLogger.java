/*
 * Stand-in for the platform's logger: writes through log4j.
 */
package com.qualara.er.util;

import org.apache.log4j.Logger;

public class ERLogger {

	private final Logger i_logger;

	public ERLogger(String name) {
		i_logger = Logger.getLogger(name);
	}

	public void logEntry(String message) {
		i_logger.debug(message);
	}

	public void logInfo(String message) {
		i_logger.info(message);
	}

	public void logWarn(String message) {
		i_logger.warn(message);
	}

	public void logError(String message, Throwable t) {
		i_logger.error(message, t);
	}
}
