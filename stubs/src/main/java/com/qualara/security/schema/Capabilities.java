/*
 * Stand-in for the capability schema: a user's principal id and actions, read from the
 * configuration ("user.<name>.principal", "user.<name>.actions" as a comma-separated list).
 */
package com.qualara.security.schema;

import com.qualara.configsys.Configuration;

public class Capabilities {

	private final Actions i_actions = new Actions();
	private final String i_principalID;

	public Capabilities(String username) {
		String principal = Configuration.getPropertyValue("user." + username + ".principal");
		i_principalID = principal != null ? principal : username;
		String actions = Configuration.getPropertyValue("user." + username + ".actions");
		if (actions != null) {
			for (String action : actions.split(",")) {
				if (action.trim().length() > 0) {
					i_actions.addAction(new Action(action.trim()));
				}
			}
		}
	}

	public Actions getActions() {
		return i_actions;
	}

	public String getPrimaryPrincipalID() {
		return i_principalID;
	}
}
