/*
 * Stand-in for the dialog library's definition model: a panel (<panel>) holding controls, each
 * child element being one control.
 */
package com.qualara.uitools.ui_builder.definition;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PanelDefinition extends PanelElementDefinition {

	private final List<PanelElementDefinition> i_elements = new ArrayList<PanelElementDefinition>();

	PanelDefinition(Element element) {
		super(element);
		for (Element child : children(element, null)) {
			i_elements.add(create(child));
		}
	}

	public int getElementCount() {
		return i_elements.size();
	}

	public PanelElementDefinition getPanelElement(int index) {
		return i_elements.get(index);
	}

	/** Whether a source list sits on this panel, in its groups, radio sub-groups or sub-dialogs. */
	public boolean hasSourceList() {
		for (PanelElementDefinition element : i_elements) {
			if (element instanceof SrcListDefinition
					|| element instanceof PanelDefinition && ((PanelDefinition) element).hasSourceList()
					|| element instanceof RadioGroupDefinition && ((RadioGroupDefinition) element).hasSourceList()
					|| element instanceof SubDlgButtonDefinition && ((SubDlgButtonDefinition) element).getDialogDefinition().hasSourceList()) {
				return true;
			}
		}
		return false;
	}
}
