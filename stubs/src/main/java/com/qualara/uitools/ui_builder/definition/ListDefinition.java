/*
 * Stand-in for the dialog library's definition model: a list control. Its options are either its
 * own items (<item id=".." title=".." default="true"/>), or, when source="variable_names|value_labels|
 * custom_attribute" is given, taken at run time from the variables placed in the target list named
 * by from="..": their names, their value labels (use-values="true" posts the values instead of the
 * labels) or the values of their custom attribute named by attribute="..".
 */
package com.qualara.uitools.ui_builder.definition;

import java.util.Vector;

import org.w3c.dom.Element;

public class ListDefinition extends PanelElementDefinition {

	public static enum ValueSourceType {variable_names, value_labels, custom_attribute}

	public static class ListItem {

		private final String i_identifier;
		private final String i_title;
		private final boolean i_defaultItem;

		ListItem(Element element) {
			i_identifier = attr(element, "id", "");
			i_title = attr(element, "title", i_identifier);
			i_defaultItem = Boolean.parseBoolean(attr(element, "default", "false"));
		}

		public String getIdentifier() {
			return i_identifier;
		}

		public String getTitle() {
			return i_title;
		}

		public boolean isDefaultItem() {
			return i_defaultItem;
		}
	}

	private final Vector<ListItem> i_listItems = new Vector<ListItem>();
	private final ValueSourceType i_sourceType;
	private final String i_targetListId;
	private final String i_customAttrName;
	private final boolean i_useValues;

	ListDefinition(Element element) {
		super(element);
		for (Element item : children(element, "item")) {
			i_listItems.add(new ListItem(item));
		}
		String source = attr(element, "source", null);
		i_sourceType = source == null ? null : ValueSourceType.valueOf(source);
		i_targetListId = attr(element, "from", null);
		i_customAttrName = attr(element, "attribute", null);
		i_useValues = Boolean.parseBoolean(attr(element, "use-values", "false"));
	}

	public Vector<ListItem> getListItems() {
		return i_listItems;
	}

	public ValueSourceType getSourceType() {
		return i_sourceType;
	}

	public boolean isDynamicSourceType() {
		return i_sourceType != null;
	}

	public String getTargetListId() {
		return i_targetListId;
	}

	public String getCustomAttrName() {
		return i_customAttrName;
	}

	public boolean getUseValues() {
		return i_useValues;
	}
}
