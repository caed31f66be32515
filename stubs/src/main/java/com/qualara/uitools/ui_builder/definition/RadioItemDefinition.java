/*
 * Stand-in for the dialog library's definition model: one item of a radio group (<radio
 * default="true" syntax="..">, syntax defaulting to its id); controls inside it form its sub-group,
 * enabled while the item is chosen.
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class RadioItemDefinition extends PanelDefinition {

	private final boolean i_isDefault;
	private final String i_syntax;

	RadioItemDefinition(Element element) {
		super(element);
		i_isDefault = Boolean.parseBoolean(attr(element, "default", "false"));
		i_syntax = attr(element, "syntax", getControlId());
	}

	public boolean getIsDefault() {
		return i_isDefault;
	}

	public boolean getHasSubGroup() {
		return getElementCount() > 0;
	}

	public String getSyntax() {
		return i_syntax;
	}
}
