/*
 * Stand-in for the dialog library's definition model: a radio group (<radiogroup>) of <radio>
 * items; the chosen item's id is posted under the group's id.
 */
package com.qualara.uitools.ui_builder.definition;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class RadioGroupDefinition extends PanelElementDefinition {

	private final List<RadioItemDefinition> i_items = new ArrayList<RadioItemDefinition>();

	RadioGroupDefinition(Element element) {
		super(element);
		for (Element item : children(element, "radio")) {
			i_items.add(new RadioItemDefinition(item));
		}
	}

	public int radioItemCount() {
		return i_items.size();
	}

	public RadioItemDefinition getRadioItem(int index) {
		return i_items.get(index);
	}

	boolean hasSourceList() {
		for (RadioItemDefinition item : i_items) {
			if (item.hasSourceList()) {
				return true;
			}
		}
		return false;
	}
}
