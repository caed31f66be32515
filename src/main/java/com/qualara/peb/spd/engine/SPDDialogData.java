package com.qualara.peb.spd.engine;

import com.qualara.uitools.ui_builder.IDialogData;
import com.qualara.uitools.ui_builder.definition.DialogDefinition;

import java.util.Map;

/**
 * A dialog's definition merged with the values the request posted for its controls, as the syntax
 * generator reads them: the values posted under a control's id (the form names each control by its
 * definition id), or null when none were posted, and the generator then takes the definition's
 * default.
 */
public class SPDDialogData implements IDialogData {

	private final Map<String, Object> i_parameters;

	public SPDDialogData(DialogDefinition dialog, Map<String, Object> parameters) {
		i_parameters = parameters;
	}

	/** A parameter holds a String[] (from the request) or a String (from the package's properties). */
	public String[] getValues(String controlId) {
		Object value = i_parameters.get(controlId);
		if (value instanceof String)
			return new String[] { (String) value };
		return value instanceof String[] ? (String[]) value : null;
	}
}
