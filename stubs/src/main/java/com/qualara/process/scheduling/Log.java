/*
 * Stand-in for the process-management schema's execution log.
 */
package com.qualara.process.scheduling;

public class Log {

	private String i_logAsString;

	public String getLogAsString() {
		return i_logAsString;
	}

	public void setLogAsString(String log) {
		i_logAsString = log;
	}
}
