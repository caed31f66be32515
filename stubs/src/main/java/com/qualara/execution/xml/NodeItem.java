/*
 * Stand-in for the process platform's schedule-parameters item: a simple value or a password.
 */
package com.qualara.execution.xml;

public class NodeItem {

	private Simple i_simple;

	private Password i_password;

	NodeItem(Simple simple, Password password) {
		i_simple = simple;
		i_password = password;
	}

	public Simple getSimple() {
		return i_simple;
	}

	public Password getPassword() {
		return i_password;
	}
}
