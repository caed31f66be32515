/*
 * Stand-in for the dialog library's view of a filled-in dialog: the values posted for its controls,
 * as the form posts them: each control under its own id; a check box "true" or "false"; a check box
 * group's first check box under the group's id; a radio group the chosen item's id under the
 * group's id; a list its chosen option values; a target list its variable names; a text field its text.
 */
package com.qualara.uitools.ui_builder;

public interface IDialogData {

	/** The values posted under a control id, or null when none were posted. */
	String[] getValues(String controlId);
}
