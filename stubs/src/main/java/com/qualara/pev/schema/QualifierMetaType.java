/*
 * Stand-in for the enterprise-view metadata schema: one table (qualifier) of a dataset and its
 * variables; its name may be null.
 */
package com.qualara.pev.schema;

public class QualifierMetaType {

	private String i_name;
	private String i_description;
	private VariableMetaType[] i_variables = new VariableMetaType[0];

	public QualifierMetaType() {
	}

	QualifierMetaType(String name, String description) {
		i_name = name;
		i_description = description;
	}

	public String getName() {
		return i_name;
	}

	public String getDescription() {
		return i_description;
	}

	public VariableMetaType[] getVariableMetaData() {
		return i_variables;
	}

	public void setVariableMetaData(VariableMetaType[] variables) {
		i_variables = variables;
	}
}
