/*
 * Stand-in for the process-management schema's execution details: state, success, log and the
 * URIs of the stored output.
 */
package com.qualara.process.scheduling;

import com.qualara.process.scheduling.types.EventExecutionState;

public class ExecutionDetails {

	private EventExecutionState i_executionState;
	private boolean i_executionSuccess;
	private Log i_log;
	private String[] i_artifactLocation;

	public EventExecutionState getExecutionState() {
		return i_executionState;
	}

	public void setExecutionState(EventExecutionState state) {
		i_executionState = state;
	}

	public boolean getExecutionSuccess() {
		return i_executionSuccess;
	}

	public void setExecutionSuccess(boolean success) {
		i_executionSuccess = success;
	}

	/** The plain stand-in reports no warnings. */
	public boolean getExecutionWarning() {
		return false;
	}

	public Log getLog() {
		return i_log;
	}

	public void setLog(Log log) {
		i_log = log;
	}

	public String[] getArtifactLocation() {
		return i_artifactLocation;
	}

	public void setArtifactLocation(String[] locations) {
		i_artifactLocation = locations;
	}
}
