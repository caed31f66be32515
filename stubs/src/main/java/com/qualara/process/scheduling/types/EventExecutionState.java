/*
 * Stand-in for the process-management schema's execution states; the plain stand-in runs work
 * before it answers, so its work has only ever ended (type 4).
 */
package com.qualara.process.scheduling.types;

public enum EventExecutionState {
	ENDED(4);

	private final int i_type;

	EventExecutionState(int type) {
		i_type = type;
	}

	public int getType() {
		return i_type;
	}
}
