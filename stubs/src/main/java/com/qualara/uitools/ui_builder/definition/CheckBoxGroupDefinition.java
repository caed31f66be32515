/*
 * Stand-in for the dialog library's definition model: a check box group (<checkgroup>) whose first
 * element, a check box, enables the others; that check box's state is posted under the group's id.
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class CheckBoxGroupDefinition extends PanelDefinition {

	CheckBoxGroupDefinition(Element element) {
		super(element);
	}
}
