/*
 * Stand-in for the process-management schema's work specification: a named work.
 */
package com.qualara.process.scheduling;

public class WorkSpec {

	private String i_workName;
	private GenericWork i_work;

	public String getWorkName() {
		return i_workName;
	}

	public void setWorkName(String name) {
		i_workName = name;
	}

	public GenericWork getWork() {
		return i_work;
	}

	public void setWork(GenericWork work) {
		i_work = work;
	}
}
