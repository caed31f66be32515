/*
 * Stand-in for the dialog library's definition model: the root of the dialog elements. An element
 * is read from one XML element of the dialog definition (see DialogDefinition); every element
 * takes the attributes id, title, tip, mnemonic (one character), required (true|false),
 * column (grid column, default 0) and row (vertical order within the column, default 0).
 */
package com.qualara.uitools.ui_builder.definition;

import java.awt.GridBagConstraints;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PanelElementDefinition {

	private final String i_controlId;
	private final String i_title;
	private final String i_tip;
	private final Integer i_mnemonicKey;
	private final boolean i_required;
	private final GridBagConstraints i_constraints = new GridBagConstraints();
	private final Point i_position;

	PanelElementDefinition(Element element) {
		i_controlId = attr(element, "id", "");
		i_title = attr(element, "title", "");
		i_tip = attr(element, "tip", null);
		String mnemonic = attr(element, "mnemonic", "");
		i_mnemonicKey = mnemonic.length() > 0 ? Integer.valueOf(mnemonic.toUpperCase().codePointAt(0)) : null;
		i_required = Boolean.parseBoolean(attr(element, "required", "false"));
		i_constraints.gridx = Integer.parseInt(attr(element, "column", "0"));
		i_position = new Point(i_constraints.gridx, Integer.parseInt(attr(element, "row", "0")));
	}

	public String getControlId() {
		return i_controlId;
	}

	public String getTitle() {
		return i_title;
	}

	public String getTip() {
		return i_tip;
	}

	public Integer getMnemonicKey() {
		return i_mnemonicKey;
	}

	public boolean isRequired() {
		return i_required;
	}

	public GridBagConstraints getConstraints() {
		return i_constraints;
	}

	public Point getPosition() {
		return i_position;
	}

	/** The attribute's value, or the default when the element has no such attribute. */
	static String attr(Element element, String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	static double number(Element element, String name) {
		return element.hasAttribute(name) ? Double.parseDouble(element.getAttribute(name)) : Double.NaN;
	}

	/** The child elements of an element (with the given tag, or all when tag is null). */
	static List<Element> children(Element element, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/** Reads one control of a panel by its tag. */
	static PanelElementDefinition create(Element element) {
		switch (element.getTagName()) {
		case "panel": return new PanelDefinition(element);
		case "itemgroup": return new ItemGroupDefinition(element);
		case "checkgroup": return new CheckBoxGroupDefinition(element);
		case "checkbox": return new CheckBoxDefinition(element);
		case "combobox": return new ComboBoxDefinition(element);
		case "listbox": return new ListBoxDefinition(element);
		case "edit": return new EditCtrlDefinition(element);
		case "radiogroup": return new RadioGroupDefinition(element);
		case "static": return new StaticCtrlDefinition(element);
		case "sourcelist": return new SrcListDefinition(element);
		case "targetlist": return new TargetListDefinition(element);
		case "subdialog": return new SubDlgButtonDefinition(element);
		case "filebrowser": return new FileSystemBrowserDefinition(element);
		default: throw new IllegalArgumentException("Unknown dialog element: " + element.getTagName());
		}
	}
}
