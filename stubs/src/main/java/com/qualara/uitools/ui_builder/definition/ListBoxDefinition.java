/*
 * Stand-in for the dialog library's definition model: a list box (<listbox
 * selection="single_select|multi_select|checkbox_select">, default single_select).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class ListBoxDefinition extends ListDefinition {

	public static enum SelectionType {single_select, multi_select, checkbox_select}

	private final SelectionType i_selectionType;

	ListBoxDefinition(Element element) {
		super(element);
		i_selectionType = SelectionType.valueOf(attr(element, "selection", "single_select"));
	}

	public SelectionType getSelectionType() {
		return i_selectionType;
	}
}
