/*
 * Stand-in for the dialog library's definition model: a drop-down list (<combobox>), one choice.
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class ComboBoxDefinition extends ListDefinition {

	ComboBoxDefinition(Element element) {
		super(element);
	}
}
