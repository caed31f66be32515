/*
 * Stand-in for the enterprise-view metadata schema: one value label (category) of a variable.
 */
package com.qualara.pev.schema;

public class CategoryType {

	private final String i_id;
	private final String i_label;

	public CategoryType(String id, String label) {
		i_id = id;
		i_label = label;
	}

	public String getId() {
		return i_id;
	}

	public String getLabel() {
		return i_label;
	}
}
