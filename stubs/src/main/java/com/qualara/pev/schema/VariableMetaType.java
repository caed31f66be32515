/*
 * Stand-in for the enterprise-view metadata schema: one variable: name, label (display name),
 * data type, measurement level, kind, value labels (categories) and custom attributes.
 */
package com.qualara.pev.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.pev.schema.types.VarType;

public class VariableMetaType {

	private String i_name;
	private String i_displayName;
	private PevDataType i_dataType;
	private MeasurementLevel i_measurementLevel;
	private VarType i_varType = VarType.VARIABLE;
	private CategoryType[] i_categories = new CategoryType[0];
	private final List<CustomAttributesType> i_customAttributes = new ArrayList<CustomAttributesType>();

	public String getName() {
		return i_name;
	}

	public void setName(String name) {
		i_name = name;
	}

	public String getDisplayName() {
		return i_displayName;
	}

	public void setDisplayName(String displayName) {
		i_displayName = displayName;
	}

	public PevDataType getDataType() {
		return i_dataType;
	}

	public void setDataType(PevDataType dataType) {
		i_dataType = dataType;
	}

	public MeasurementLevel getMeasurementLevel() {
		return i_measurementLevel;
	}

	public void setMeasurementLevel(MeasurementLevel measurementLevel) {
		i_measurementLevel = measurementLevel;
	}

	public VarType getVarType() {
		return i_varType;
	}

	void setVarType(VarType varType) {
		i_varType = varType;
	}

	public CategoryType[] getCategoriesRetrieved() {
		return i_categories;
	}

	void setCategories(CategoryType[] categories) {
		i_categories = categories;
	}

	public Iterator<CustomAttributesType> iterateCustomAttributesSetInfo() {
		return i_customAttributes.iterator();
	}

	void addCustomAttribute(CustomAttributesType attribute) {
		i_customAttributes.add(attribute);
	}
}
