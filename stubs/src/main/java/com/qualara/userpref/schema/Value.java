/*
 * Stand-in for the user-preference schema: one stored value of a preference.
 */
package com.qualara.userpref.schema;

public class Value {

	private final String i_content;

	public Value(String content) {
		i_content = content;
	}

	public String getContent() {
		return i_content;
	}
}
