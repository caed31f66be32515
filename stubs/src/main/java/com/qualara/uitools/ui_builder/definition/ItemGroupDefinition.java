/*
 * Stand-in for the dialog library's definition model: a titled group of controls (<itemgroup>).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class ItemGroupDefinition extends PanelDefinition {

	ItemGroupDefinition(Element element) {
		super(element);
	}
}
