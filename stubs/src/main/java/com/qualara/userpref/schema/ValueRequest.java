/*
 * Stand-in for the user-preference schema: a request for a principal's values of a preference
 * (definition id).
 */
package com.qualara.userpref.schema;

public class ValueRequest {

	private String i_defID;
	private String i_principalID;

	public String getDefID() {
		return i_defID;
	}

	public void setDefID(String defID) {
		i_defID = defID;
	}

	public String getPrincipalID() {
		return i_principalID;
	}

	public void setPrincipalID(String principalID) {
		i_principalID = principalID;
	}
}
