/*
 * Stand-in for the dialog library's definition model: a text label (<static title="..">).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class StaticCtrlDefinition extends PanelElementDefinition {

	StaticCtrlDefinition(Element element) {
		super(element);
	}
}
