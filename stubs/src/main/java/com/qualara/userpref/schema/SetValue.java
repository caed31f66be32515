/*
 * Stand-in for the user-preference schema: a request to store one value of a preference
 * (definition id) for a principal.
 */
package com.qualara.userpref.schema;

public class SetValue {

	private String i_defID;
	private String i_principalID;
	private String i_content;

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

	public String getContent() {
		return i_content;
	}

	public void setContent(String content) {
		i_content = content;
	}
}
