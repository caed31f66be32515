/*
 * Stand-in for the user-preference schema: the answer to a ValueRequest.
 */
package com.qualara.userpref.schema;

public class ValuesResponse {

	private final ValueArray i_valueArray;

	public ValuesResponse(ValueArray valueArray) {
		i_valueArray = valueArray;
	}

	public ValueArray getValueArray() {
		return i_valueArray;
	}
}
