/*
 * Stand-in for the dialog library's definition model: a text field (<edit default=".."
 * parse="text|integer|real|variableName" min=".." max="..">; min and max bound numbers).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class EditCtrlDefinition extends PanelElementDefinition {

	public static enum ParseType {text, integer, real, variableName}

	private final String i_defaultValue;
	private final ParseType i_parseType;
	private final double i_minValue;
	private final double i_maxValue;

	EditCtrlDefinition(Element element) {
		super(element);
		i_defaultValue = attr(element, "default", "");
		i_parseType = ParseType.valueOf(attr(element, "parse", "text"));
		i_minValue = number(element, "min");
		i_maxValue = number(element, "max");
	}

	public String getDefaultValue() {
		return i_defaultValue;
	}

	public ParseType getParseType() {
		return i_parseType;
	}

	/** NaN when unset. */
	public double getMinValue() {
		return i_minValue;
	}

	/** NaN when unset. */
	public double getMaxValue() {
		return i_maxValue;
	}
}
