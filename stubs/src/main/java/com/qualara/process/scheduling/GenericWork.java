/*
 * Stand-in for the process-management schema's work: its type and its attributes.
 */
package com.qualara.process.scheduling;

import java.util.ArrayList;
import java.util.List;

public class GenericWork {

	private String i_workType;
	private final List<AttributeValuePair> i_attributes = new ArrayList<AttributeValuePair>();

	public void setWorkType(String workType) {
		i_workType = workType;
	}

	public void addAttributeValuePair(AttributeValuePair pair) {
		i_attributes.add(pair);
	}

	/** The value of the attribute of that name, or null. */
	public String getAttributeValue(String name) {
		for (AttributeValuePair pair : i_attributes) {
			if (name.equals(pair.getAttributeName())) {
				return pair.getValue();
			}
		}
		return null;
	}
}
