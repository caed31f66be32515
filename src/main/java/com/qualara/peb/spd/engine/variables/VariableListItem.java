package com.qualara.peb.spd.engine.variables;

import com.qualara.pev.schema.VariableMetaType;
import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;

public class VariableListItem {
    /**
     * Index in the list's current order. VariableList overwrites it after filtering or sorting.
     */
    private int i_position;
    private PevDataType i_dataType; 
    private MeasurementLevel i_level;
    private String i_name;
    private String i_label;
    private boolean i_isMRS;

    public VariableListItem(VariableMetaType var, int position) {
        i_position = position;
        i_name = var.getName();
        i_label = var.getDisplayName();
        i_dataType = var.getDataType();
        i_level = var.getMeasurementLevel();
        // A missing var type, or type code 0, means this is not a multi-response set.
        i_isMRS = (var.getVarType() != null &&
                var.getVarType().getType() != 0);

    }

    public String getName() {
        return i_name;
    }

    public int getPosition() {
        return i_position;
    }

    public void setPosition(int position) {
        i_position = position;
    }

    public PevDataType getDataType() {
        return i_dataType;
    }

    public MeasurementLevel getLevel() {
        return i_level;
    }

    public boolean isMRS() {
        return i_isMRS;
    }

    /**
     * Represent variable as a string, using name or label and name
     * as specified.
     * If labels option specified but no label exists, uses name.
     * 
     * @param display what item part to specify
     * @return name or label string
     */
    public String getDisplayText(VariableList.DisplayOption display) {
        String displayText = i_name;

        if (display == VariableList.DisplayOption.labels) {
            // For example, label "Age group" with name "agegrp" gives "Age group [agegrp]". A
            // missing label, or one equal to the name, gives the name alone.
            if (i_label != null && !i_label.equals(i_name)) {
                displayText = i_label + " [" + i_name + "]";
            }
            else {
                displayText = i_name;
            }
        }

        return displayText;
    }
}
