/*
 * Stand-in for the capability schema: the actions a user may take.
 */
package com.qualara.security.schema;

import java.util.ArrayList;
import java.util.List;

public class Actions {

	private final List<Action> i_actions = new ArrayList<Action>();

	public void addAction(Action action) {
		i_actions.add(action);
	}

	public Action getAction(int index) {
		return i_actions.get(index);
	}

	public int getActionCount() {
		return i_actions.size();
	}
}
