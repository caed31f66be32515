/*
 * Stand-in for the dialog library's definition model: a variable list. accepts="..." names the
 * variables it takes, any of: string numeric datetime nominal ordinal scale mrsets (default all).
 */
package com.qualara.uitools.ui_builder.definition;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class VarListDefinition extends PanelElementDefinition {

	public static final int STRING_BIT = 1;
	public static final int NUMERIC_BIT = 2;
	public static final int DATETIME_BIT = 4;
	public static final int NOMINAL_BIT = 8;
	public static final int ORDINAL_BIT = 16;
	public static final int SCALE_BIT = 32;
	public static final int MRVARS_BIT = 64;
	private static final List<String> c_bitNames =
			Arrays.asList("string", "numeric", "datetime", "nominal", "ordinal", "scale", "mrsets");

	private int i_included;

	VarListDefinition(Element element) {
		super(element);
		String accepts = attr(element, "accepts", String.join(" ", c_bitNames));
		for (String name : accepts.trim().split("\\s+")) {
			int index = c_bitNames.indexOf(name);
			if (index < 0) {
				throw new IllegalArgumentException("Unknown variable kind: " + name);
			}
			i_included |= 1 << index;
		}
	}

	public boolean isIncluded(int bit) {
		return (i_included & bit) != 0;
	}
}
