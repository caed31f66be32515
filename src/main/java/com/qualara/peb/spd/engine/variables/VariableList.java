package com.qualara.peb.spd.engine.variables;

import com.qualara.pev.schema.VariableMetaType;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * Represents a complete list of variables and allows for sorting,
 * filtering, and clean display conventions.
 */
public class VariableList {
    public static enum SortOrder {none, alphanumeric, measurement}
    public static enum DisplayOption {names, labels}

    /**
     * Keyed by variable name. A duplicate name replaces the earlier item but keeps the earlier
     * insertion slot, so positions can then have a gap.
     */
    private LinkedHashMap<String, VariableListItem> i_varMap;
    /**
     * Stays null until sort() runs with an order other than none. Once set, iterator() and
     * renumberItems() follow it instead of the map.
     */
    private TreeMap<VariableListItem, VariableListItem> i_sortedTree;

    public VariableList(VariableMetaType[] varList) {
        i_varMap = new LinkedHashMap<String, VariableListItem>(varList.length);

        // Wrap variable metadata into our list items.
        // Note that the hashmap is used to preserve the original order
        // and allow for fast access by variable name.

        for (int i = 0; i < varList.length; i++) {
            VariableListItem item = new VariableListItem(varList[i], i);
            i_varMap.put(varList[i].getName(), item);
        }
    }

    public Iterator<VariableListItem> iterator() {
        Iterator<VariableListItem> itr;

        if (i_sortedTree != null) {
            itr = i_sortedTree.values().iterator();
        }
        else {
            itr = i_varMap.values().iterator();
        }

        return itr;
    }

    /**
     * Finds a specific variable by name.
     * 
     * @param varName varible name to find
     * @return list item representing the variable or null if not found
     */
    public VariableListItem findVariable(String varName) {
        return i_varMap.get(varName);
    }

    /**
     * Removes items from the name map and from a tree built by an earlier sort.
     */
    public void applyFilter(VariableFilter filter) {
        boolean itemsRemoved = false;

        Iterator<VariableListItem> itr = i_varMap.values().iterator();
        while (itr.hasNext()) {
            VariableListItem item = itr.next();
            if (!filter.matches(item)) {
                itr.remove();
                if (i_sortedTree != null)
                    i_sortedTree.remove(item);
                itemsRemoved = true;
            }
        }

        if (itemsRemoved) {
            // Closes the gaps left by removal. For example, removing the second of three items
            // leaves positions 0 and 1.
            renumberItems();
        }
    }

    public void sort(SortOrder order, DisplayOption display) {
        // Returns without clearing a tree built by an earlier sort, so that earlier order stays in
        // effect.
        if (order == SortOrder.none) {
            // Sorting is done by populating a tree with all the items.
            // But if sorting isn't required, we'll leave the list alone.
            return;
        }

        Comparator<VariableListItem> comparer =
            new VariableComparator(order, display);
        // The TreeMap treats items that compare as 0 as one key. With labels shown, the display
        // text still contains the name, so distinct names stay distinct.
        i_sortedTree = new TreeMap<VariableListItem, VariableListItem>(comparer);

        Iterator<VariableListItem> itr = i_varMap.values().iterator();
        while (itr.hasNext()) {
            VariableListItem item = itr.next();
            i_sortedTree.put(item, item);
        }

        // Runs after the tree is full, so each position matches the sorted order.
        renumberItems();
    }

    /**
     * Re-traverses the list of items to assign a new sequence number
     * to each one.
     */
    private void renumberItems() {
        Iterator<VariableListItem> itr = iterator();

        int index = 0;
        while (itr.hasNext()) {
            VariableListItem item = itr.next();
            item.setPosition(index);
            index++;
        }
    }

    /**
     * Class for maintaining an ordered tree (using measurement level,
     * if requested, and then display text).
     */
    private static class VariableComparator
    implements Comparator<VariableListItem> {
        private SortOrder i_order;
        private DisplayOption i_display;

        public VariableComparator(SortOrder order,
                DisplayOption display) {
            i_order = order;
            i_display = display;
        }

        /**
         * Compare variables using measurement level (if called for) and
         * then display text.
         */
        public int compare(VariableListItem o1, VariableListItem o2) {
            int result = 0;

            if (i_order == SortOrder.measurement) {
                // Items with no level sort after all items that have one.
                if (o1.getLevel() == null) {
                    if (o2.getLevel() == null) {
                        result = 0;
                    }
                    else {
                        result = 1;
                    }
                }
                else if (o2.getLevel() == null) {
                    result = -1;
                }
                else {
                    // Sorts ascending by the level's type code. Ties fall through to the display
                    // text.
                    result = o1.getLevel().getType() -
                            o2.getLevel().getType();
                }
            }

            if (result == 0) {
                String o1Name = o1.getDisplayText(i_display);
                String o2Name = o2.getDisplayText(i_display);
                // String.compareTo is case-sensitive, so uppercase letters sort before lowercase.
                result = o1Name.compareTo(o2Name);
            }

            return result;
        }
    }
}
