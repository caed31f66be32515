/*
 * Stand-in for the dialog library's definition model: a button opening a sub-dialog
 * (<subdialog title=".."><dialog ...>...</dialog></subdialog>).
 */
package com.qualara.uitools.ui_builder.definition;

import java.util.List;

import org.w3c.dom.Element;

public class SubDlgButtonDefinition extends PanelElementDefinition {

	private final DialogDefinition i_dialog;

	SubDlgButtonDefinition(Element element) {
		super(element);
		List<Element> dialogs = children(element, "dialog");
		if (dialogs.size() != 1) {
			throw new IllegalArgumentException("A subdialog holds one dialog: " + getControlId());
		}
		i_dialog = new DialogDefinition(dialogs.get(0));
	}

	public DialogDefinition getDialogDefinition() {
		return i_dialog;
	}
}
