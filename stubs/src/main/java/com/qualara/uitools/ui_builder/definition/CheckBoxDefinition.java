/*
 * Stand-in for the dialog library's definition model: a check box (<checkbox checked="true|false"
 * checked-syntax=".." unchecked-syntax="..">).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class CheckBoxDefinition extends PanelElementDefinition {

	private final boolean i_defaultState;
	private final String i_checkedSyntax;
	private final String i_uncheckedSyntax;

	CheckBoxDefinition(Element element) {
		super(element);
		i_defaultState = Boolean.parseBoolean(attr(element, "checked", "false"));
		i_checkedSyntax = attr(element, "checked-syntax", "");
		i_uncheckedSyntax = attr(element, "unchecked-syntax", "");
	}

	public boolean getDefaultState() {
		return i_defaultState;
	}

	public String getCheckedSyntax() {
		return i_checkedSyntax;
	}

	public String getUncheckedSyntax() {
		return i_uncheckedSyntax;
	}
}
