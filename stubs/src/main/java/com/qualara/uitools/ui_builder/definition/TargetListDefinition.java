/*
 * Stand-in for the dialog library's definition model: a list the user places variables in
 * (<targetlist multiple="true|false">, default true; false holds one variable).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class TargetListDefinition extends VarListDefinition {

	private final boolean i_multiItemList;

	TargetListDefinition(Element element) {
		super(element);
		i_multiItemList = Boolean.parseBoolean(attr(element, "multiple", "true"));
	}

	public boolean isMultiItemList() {
		return i_multiItemList;
	}
}
