package com.qualara.peb.spd.engine.variables;

import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.uitools.ui_builder.definition.VarListDefinition;

import java.util.ArrayList;

/**
 * Filters a list of metadata variables to present a usable set of
 * items to the variable picker control.
 */
public class VariableFilter {
    public static final String MRS_STRING = "MRS";

    /**
     * Holds data type names, measurement level names and MRS_STRING in one list. matches() looks
     * up both an item's type and its level here, so a type bit and a level bit must both be set
     * for a typed, levelled item to pass.
     */
    private ArrayList<String> i_allowedStuff = new ArrayList<String>();

    public VariableFilter(VarListDefinition varDefn) {
        // The string bit also admits BOOLEAN.
        if (varDefn.isIncluded(VarListDefinition.STRING_BIT)) {
            i_allowedStuff.add(PevDataType.STRING.toString());
            i_allowedStuff.add(PevDataType.BOOLEAN.toString());
        }
        if (varDefn.isIncluded(VarListDefinition.NUMERIC_BIT)) {
            i_allowedStuff.add(PevDataType.DECIMAL.toString());
            i_allowedStuff.add(PevDataType.DOUBLE.toString());
            i_allowedStuff.add(PevDataType.FLOAT.toString());
            i_allowedStuff.add(PevDataType.INTEGER.toString());
            i_allowedStuff.add(PevDataType.LONG.toString());
        }
        if (varDefn.isIncluded(VarListDefinition.DATETIME_BIT)) {
            i_allowedStuff.add(PevDataType.DATE.toString());
            i_allowedStuff.add(PevDataType.DAYTIME.toString());
            i_allowedStuff.add(PevDataType.TIMESTAMP.toString());
        }
        if (varDefn.isIncluded(VarListDefinition.NOMINAL_BIT)) {
            i_allowedStuff.add(MeasurementLevel.NOMINAL.toString());
        }
        if (varDefn.isIncluded(VarListDefinition.ORDINAL_BIT)) {
            i_allowedStuff.add(MeasurementLevel.ORDINAL.toString());
        }
        if (varDefn.isIncluded(VarListDefinition.SCALE_BIT)) {
            i_allowedStuff.add(MeasurementLevel.SCALE.toString());
        }
        if (varDefn.isIncluded(VarListDefinition.MRVARS_BIT)) {
            i_allowedStuff.add(MRS_STRING);
        }
    }

    /**
     * Determines whether a specified list item should be included in
     * the variable picker control.
     * Data type and measurement level must match in order to pass through.
     * In the case of multi-response sets, only whether multi-response sets
     * are allowed matters; data type and measurement level are ignored.
     * Null values mean never filtered out.
     * 
     * @param item item to examine
     * 
     * @return whether item matches filter
     */
    public boolean matches(VariableListItem item) {
        boolean result;
        
        // For multi-response sets, only the MRVARS bit counts. Type and level are not consulted.
        if (item.isMRS()) {
            result = i_allowedStuff.contains(MRS_STRING);
        }
        else {
            result = true;
            
            // A null type or level skips that check. An item with neither passes every filter,
            // even one built with no bits set.
            if (item.getDataType() != null && 
                    !i_allowedStuff.contains(item.getDataType().toString())) {
                result = false;
            }
            if (item.getLevel() != null && 
                    !i_allowedStuff.contains(item.getLevel().toString())) {
                result = false;
            }
        }
        
        return result;
    }

    public String getFilterAsString() {
        // ArrayList.toString gives the entries in insertion order, bracketed and comma separated.
        return i_allowedStuff.toString();
    }
}
