/*
 * Stand-in for the dialog library's syntax generator: fills the dialog's syntax template, replacing
 * each %%controlId%% with that control's value: a check box (or check box group) its checked or
 * unchecked syntax; a radio group its chosen item's syntax; a list or variable list its values
 * joined by spaces; a text field or file chooser its text. A control without a posted value takes
 * its definition's default; a control in a disabled group (an unchosen radio item's sub-group, an
 * unchecked check box group) gives nothing, as does an unknown id.
 */
package com.qualara.uitools.ui_builder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.qualara.uitools.ui_builder.definition.CheckBoxDefinition;
import com.qualara.uitools.ui_builder.definition.CheckBoxGroupDefinition;
import com.qualara.uitools.ui_builder.definition.DialogDefinition;
import com.qualara.uitools.ui_builder.definition.EditCtrlDefinition;
import com.qualara.uitools.ui_builder.definition.FileSystemBrowserDefinition;
import com.qualara.uitools.ui_builder.definition.ListDefinition;
import com.qualara.uitools.ui_builder.definition.PanelDefinition;
import com.qualara.uitools.ui_builder.definition.PanelElementDefinition;
import com.qualara.uitools.ui_builder.definition.RadioGroupDefinition;
import com.qualara.uitools.ui_builder.definition.RadioItemDefinition;
import com.qualara.uitools.ui_builder.definition.SubDlgButtonDefinition;
import com.qualara.uitools.ui_builder.definition.VarListDefinition;

public class CDSyntaxGenerator {

	private static final Pattern c_placeholder = Pattern.compile("%%([^%\\s]+)%%");

	private final DialogDefinition i_dialog;
	private final IDialogData i_data;
	private final Map<String, String> i_values = new HashMap<String, String>();

	public CDSyntaxGenerator(DialogDefinition dialog, IDialogData data) {
		i_dialog = dialog;
		i_data = data;
	}

	public String generateSyntax() {
		i_values.clear();
		collectDialog(i_dialog, true);
		Matcher m = c_placeholder.matcher(i_dialog.getSyntax());
		StringBuffer syntax = new StringBuffer();
		while (m.find()) {
			String value = i_values.get(m.group(1));
			m.appendReplacement(syntax, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(syntax);
		return syntax.toString();
	}

	private void collectDialog(DialogDefinition dialog, boolean enabled) {
		for (PanelDefinition panel : dialog.getPanels()) {
			collectPanel(panel, 0, enabled);
		}
	}

	private void collectPanel(PanelDefinition panel, int from, boolean enabled) {
		for (int i = from; i < panel.getElementCount(); i++) {
			collect(panel.getPanelElement(i), enabled);
		}
	}

	private void collect(PanelElementDefinition element, boolean enabled) {
		String id = element.getControlId();
		String[] posted = i_data.getValues(id);
		String first = posted != null && posted.length > 0 ? posted[0] : null;
		String value = null;
		if (element instanceof CheckBoxGroupDefinition && ((PanelDefinition) element).getElementCount() > 0
				&& ((PanelDefinition) element).getPanelElement(0) instanceof CheckBoxDefinition) {
			CheckBoxDefinition master = (CheckBoxDefinition) ((PanelDefinition) element).getPanelElement(0);
			boolean checked = first != null ? first.equals("true") : master.getDefaultState();
			value = checked ? master.getCheckedSyntax() : master.getUncheckedSyntax();
			put(master.getControlId(), value, enabled);
			collectPanel((PanelDefinition) element, 1, enabled && checked);
		} else if (element instanceof PanelDefinition) {
			collectPanel((PanelDefinition) element, 0, enabled);
		} else if (element instanceof CheckBoxDefinition) {
			CheckBoxDefinition box = (CheckBoxDefinition) element;
			boolean checked = first != null ? first.equals("true") : box.getDefaultState();
			value = checked ? box.getCheckedSyntax() : box.getUncheckedSyntax();
		} else if (element instanceof RadioGroupDefinition) {
			RadioGroupDefinition group = (RadioGroupDefinition) element;
			for (int i = 0; i < group.radioItemCount(); i++) {
				RadioItemDefinition item = group.getRadioItem(i);
				boolean chosen = first != null ? first.equals(item.getControlId()) : item.getIsDefault();
				if (chosen) {
					value = item.getSyntax();
				}
				collectPanel(item, 0, enabled && chosen);
			}
		} else if (element instanceof ListDefinition && posted == null) {
			StringBuilder items = new StringBuilder();
			for (ListDefinition.ListItem item : ((ListDefinition) element).getListItems()) {
				if (item.isDefaultItem()) {
					items.append(items.length() > 0 ? " " : "").append(item.getIdentifier());
				}
			}
			value = items.toString();
		} else if (element instanceof ListDefinition || element instanceof VarListDefinition) {
			value = posted == null ? "" : String.join(" ", posted);
		} else if (element instanceof EditCtrlDefinition) {
			value = first != null ? first : ((EditCtrlDefinition) element).getDefaultValue();
		} else if (element instanceof FileSystemBrowserDefinition) {
			value = first;
		} else if (element instanceof SubDlgButtonDefinition) {
			collectDialog(((SubDlgButtonDefinition) element).getDialogDefinition(), enabled);
		}
		put(id, value, enabled);
	}

	private void put(String id, String value, boolean enabled) {
		if (value != null) {
			i_values.put(id, enabled ? value : "");
		}
	}
}
