/*
 * Renders an HTML form for a statistical procedure from its dialog definition, plus a script block
 * of localized messages for the page's client script. writePromptUI lays out the current panel as
 * one table row of columns: elements are grouped by gridx, ordered by position y, and dispatched
 * by type to a renderer that writes markup to the shared i_writer. Values posted in i_parameters
 * take precedence over the definition's defaults for checkboxes, lists, radios and edit boxes.
 * Variable controls share one lazily loaded i_variableList, so initializeVariableList must run
 * before findDefaultVariables reads it. Sub-dialogs are written into a separate buffer by swapping
 * i_writer and are appended after the main table; i_disabledAttribute is set and restored around
 * disabled subgroups.
 */
package com.qualara.peb.spd.engine;

import com.qualara.language.I18nText;
import com.qualara.peb.spd.engine.variables.VariableFilter;
import com.qualara.peb.spd.engine.variables.VariableList;
import com.qualara.peb.spd.engine.variables.VariableListItem;
import com.qualara.peb.spd.engine.variables.VariableRequester;
import com.qualara.peb.spd.exception.SpdMessageException;
import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.peb.spd.util.UserPrefUtil;
import com.qualara.pev.schema.CategoryType;
import com.qualara.pev.schema.CustomAttributesType;
import com.qualara.pev.schema.QualifierMetaType;
import com.qualara.pev.schema.VariableMetaType;
import com.qualara.security.token.SecurityToken;
import com.qualara.uitools.ui_builder.definition.CheckBoxDefinition;
import com.qualara.uitools.ui_builder.definition.CheckBoxGroupDefinition;
import com.qualara.uitools.ui_builder.definition.ComboBoxDefinition;
import com.qualara.uitools.ui_builder.definition.DialogDefinition;
import com.qualara.uitools.ui_builder.definition.EditCtrlDefinition;
import com.qualara.uitools.ui_builder.definition.FileSystemBrowserDefinition;
import com.qualara.uitools.ui_builder.definition.ItemGroupDefinition;
import com.qualara.uitools.ui_builder.definition.ListBoxDefinition;
import com.qualara.uitools.ui_builder.definition.ListDefinition;
import com.qualara.uitools.ui_builder.definition.PanelDefinition;
import com.qualara.uitools.ui_builder.definition.PanelElementDefinition;
import com.qualara.uitools.ui_builder.definition.RadioGroupDefinition;
import com.qualara.uitools.ui_builder.definition.RadioItemDefinition;
import com.qualara.uitools.ui_builder.definition.SrcListDefinition;
import com.qualara.uitools.ui_builder.definition.StaticCtrlDefinition;
import com.qualara.uitools.ui_builder.definition.SubDlgButtonDefinition;
import com.qualara.uitools.ui_builder.definition.TargetListDefinition;
import com.qualara.uitools.ui_builder.definition.VarListDefinition;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This class builds the user interface for a SPSS statistical procedure, based on a SPD definition.
 */
public class UIBuilder
{

    // ----- Constants -------------------------

    static private Logger c_Logger = Logger.getLogger(UIBuilder.class);
    /**
     * Incremented under the class lock in generateUniqueName, so instances rendering on different
     * threads share one sequence and get distinct suffixes.
     */
    static private int    c_uniqueId = 0; // Used for generating unique ids.

    /**
     * Used two ways: renderJSTranslatables backslash-escapes quotes with it for JavaScript
     * literals, and formattedPrint doubles quotes with it so MessageFormat keeps them as literal
     * text.
     */
    static private final Pattern c_quotePattern = Pattern.compile("'");
    /**
     * Matches the two characters backslash and "n" as written in a definition title, not a real
     * newline character; getHTMLLabel turns each match into an HTML line break.
     */
    static private final Pattern c_newlinePattern = Pattern.compile("\\\\n");
    /**
     * Start character is a letter, underscore or colon, followed by letters, digits, underscore,
     * colon, dot or hyphen; isPlainAttributeName uses it to choose which request parameter names
     * getEmptyList may write out as attribute names.
     */
    static private final Pattern c_attributeNamePattern = Pattern.compile("[A-Za-z_:][A-Za-z0-9_:.\\-]*");

    // ----- Data Members -------------------------

    private Map<String, Object> i_parameters;
    /**
     * Request parameters; values may be String[] or String, and getParameterValue, getDefaultsHash
     * and findDefaultVariables each decide which form they accept.
     */
    private String i_spdContext;
    /**
     * Context path prepended to the image URLs in createMenu and addIcon.
     */
    private SPDContents i_spdContents;
    /**
     * Passed on to VariableRequester when the variable list and dynamic list options are loaded.
     */
    private HttpSession i_session;
    private I18nText i_i18n;
    /**
     * Passed to VariableRequester and UserPrefUtil; getPreferenceWithOverride logs and ignores
     * failures from the preference lookup.
     */
    private SecurityToken i_securityToken;
    /**
     * May be null; processSrcList then writes no preference menu, and processSubDialog writes no
     * help button.
     */
    private DownloadURLGenerator i_downloadGenerator;

    /**
     * These names match attribute names written into the select element in processListBoxComboBox.
     * generateListOptions compares its sourceType argument with the SOURCE_TYPE values, which are
     * ValueSourceType names.
     */
    public static final String DYNAMIC_SOURCE_TAG = "dynamic_source";
    public static final String SOURCE_TYPE_TAG = "source_type";
    public static final String SOURCE_TYPE_VARIABLE_NAMES = ListDefinition.ValueSourceType.variable_names.toString();
    public static final String SOURCE_TYPE_VARIABLE_VALUES = ListDefinition.ValueSourceType.value_labels.toString();
    /**
     * Written as the attribute that holds a custom-attribute list's attribute name; its value is
     * HTML-escaped first.
     */
    public static final String CUSTOM_ATTRIBUTE_TAG = "custom_attr_name";
    public static final String SOURCE_TYPE_CUSTOM_ATTRIBUTE_VALUES = ListDefinition.ValueSourceType.custom_attribute.toString();
    public static final String USE_VALUES_TAG = "use_values";

    /**
     * Loaded once by initializeVariableList and shared by the source list, target list defaults
     * and dynamic lists; processSrcList filters and sorts this same object, so later readers see
     * that filtered, sorted state.
     */
    private VariableList i_variableList;
    /**
     * processSubDialog points this at the sub-dialog buffer while it draws a sub-dialog and
     * restores the original writer afterward, so every renderer writes wherever this field points
     * at call time.
     */
    private PrintWriter i_writer;
    /**
     * Created on the first sub-dialog button and kept for the rest of the pass; every sub-dialog,
     * including ones reached from inside another sub-dialog, is appended to this one buffer.
     */
    private StringWriter i_subDialogWriter = null;
    /**
     * Set in the constructor; passed with each sub-dialog id to the client handlers for opening
     * and closing that sub-dialog.
     */
    private String i_mainDialogID = null;
    /**
     * Set by processSrcList from the request or user preference; buildVariableDisplayText reads it
     * to choose between variable names and labels.
     */
    VariableList.DisplayOption i_displayOption = null;
    /**
     * Either empty or "disabled='true'"; renderers append it to their controls, and group
     * renderers save it, change it for their children and restore it, so the disabled state
     * reaches every nested element.
     */
    String i_disabledAttribute = "";
    /**
     * Number of sub-dialog buttons placed directly in the main panel's columns, set by
     * processSubDialogButtonSize before rendering starts.
     */
    private int i_subDialogButtonSize = 0;
    /**
     * Sub-dialog buttons rendered so far; processSubDialog opens an extra cell when this is 0 and
     * closes it when this reaches i_subDialogButtonSize.
     */
    private int i_subDialogButtonCount = 0;

    // ----- Constructors -------------------------

    /**
     * Constructor.
     * @param writer A PrintWriter to build the UI into.
     * @param spdContents Utility for accessing the SPD contents.
     * @param parameters Parameters from an HTTP request to populate the controls with default values.
     * @param spdContext The context path (folder) of the currently running SPD
     * @param i18n Utility for access to internationalized text.
     * @param securityToken Security token.
     * @param session HttpSession.
     * @param downloadGenerator A callback to generate download URLs.
     */
    public UIBuilder( // ctor
            PrintWriter writer,
            SPDContents spdContents,
            Map<String, Object> parameters,
            String spdContext,
            I18nText i18n,
            SecurityToken securityToken,
            HttpSession session,
            DownloadURLGenerator downloadGenerator)
    {
        // save the call arguments
        i_writer = writer;
        // The builder keeps references to these arguments and reads them throughout the pass;
        // nothing here is copied.
        i_spdContents = spdContents;
        i_parameters = parameters;
        i_spdContext = spdContext;
        i_i18n = i18n;
        i_securityToken = securityToken;
        i_session = session;
        i_downloadGenerator = downloadGenerator;
        // Generate the main dialog id.
        i_mainDialogID = generateUniqueName();
    }

    // ----- Public Methods -------------------------

    public void writePromptUI() // writePromptUI
            throws Exception
    {
        // Determine how many sub-dialog buttons there are.
        PanelDefinition mainPanel = i_spdContents.getDialogDefinition().getCurrentPanel();
        // Counting must come before rendering, because processSubDialog compares its running count
        // to this total to know when to close the cell it opened for the buttons.
        processSubDialogButtonSize(mainPanel);
        // dump the current panel
        processPanelDefinition(mainPanel);
        // output the sub-dialogs
        if (i_subDialogWriter != null)
        {
            // Sub-dialog markup is written after the main table closes, so the sub-dialog frames
            // are siblings of the dialog table rather than nested in its cells.
            String subDialogText = i_subDialogWriter.toString();
            i_writer.println(subDialogText);
        }
    } // end writePromptUI

    /**
     * Independent of writePromptUI; writes a script block that fills g_spdTranslatables with
     * localized messages keyed by their message keys.
     */
    public void renderJSTranslatables() // renderJSTranslatables
    {
        // Build array of translatables for the javascript.
        // Define the translatables we want.
        String[] keys =
        {
                "spd/addVariableButtonTip",
                "spd/removeVariableButtonTip",
                "spd/js/error/maxExceeded",
                "spd/js/error/minExceeded",
                "spd/js/error/valueRequired",
                "spd/js/error/notInteger",
                "spd/js/error/notNumber",
                "spd/js/error/illegalFirstChar",
                "spd/js/error/illegalLastChar",
                "spd/js/error/illegalChar",
                "spd/js/error/reservedWord",
                "spd/js/error/groupValueRequired"
        };
        // Create the array of translatables
        i_writer.println("<script language='javascript'>");
        i_writer.println("    var g_spdTranslatables = new Array();");
        // Each key produces one assignment line, in the order of the keys array.
        for (int i = 0; i < keys.length; i++)
        {
            String value = i_i18n.get(keys[i]);
            // The check skips the regex work for the usual message that has no apostrophe.
            if (value.indexOf('\'') >= 0)
            {
                // single quote will need escaping for javascript
                value = c_quotePattern.matcher(value).replaceAll("\\\\\'");
            }
            // Example: a value of Can't is written as
            // g_spdTranslatables['spd/js/error/notNumber']='Can\'t'; because the replacement
            // string yields a backslash followed by the quote.
            i_writer.println("    g_spdTranslatables['" + keys[i] + "']='" + value + "';");
        }
        i_writer.println("</script>");
    } // end renderJSTranslatables

    // ----- Private Methods -------------------------

    private void processPanelDefinition( // processPanelDefinition
            PanelDefinition panel)
            throws Exception
    {
        // Opens the dialog table with one row; each column becomes one cell, and sub-dialogs reach
        // this method again through processSubDialog.
        i_writer.println("<table id='" + i_mainDialogID + "' " +
                "class='spdDialog' border='0' cellspace='0' cellpadding='0'>");
        i_writer.println("<tr valign='top'>");
        // Lay out the controls in this panel element.
        int columnCount = getColumnCount(panel);
        // Columns run from 0 to the largest gridx, so an unused gridx in between still gets an
        // empty cell. Example: gridx values 0 and 2 give three cells.
        for (int k = 0; k < columnCount; k++)
        {
            // Begin the column cell.
            i_writer.println("<td class='spdColumn'>");
            // Get the column child controls, sorted top to bottom.
            LinkedList<PanelElementDefinition> columnItems = getColumnItems(panel, k);
            // Do we contain a target list box? If so, we have to do a sub-table for all the controls.
            boolean needsExtraTable = containsTargetList(columnItems);
            // A target list writes two cells of its own (the add button and the list), so in a
            // column containing one, every other row gets an empty first cell and puts its content
            // in the second to keep the columns aligned.
            if (needsExtraTable)
                i_writer.println("<table class='spdNestedColumns' border='0' cellspace='0' cellpadding='0'>");
            // Display the children, one row per child.
            for (PanelElementDefinition columnItem : columnItems)
            {
                // Write the cell opener.
                if (needsExtraTable)
                {
                    i_writer.println("<tr>");
                    // Target list rows get no wrapper cells here because processTargetList writes
                    // both of its own cells.
                    if (!(columnItem instanceof TargetListDefinition))
                        // All rows have an extra cell for non-target-list rows.
                        i_writer.println("<td></td><td>");
                }
                // Build the column item.
                buildPanelElement(columnItem);
                // Write the cell closer.
                if (needsExtraTable)
                {
                    // Must mirror the opener above; otherwise the nested table's cells would not
                    // close.
                    if (!(columnItem instanceof TargetListDefinition))
                        // All rows have an extra cell for non-target-list rows.
                        i_writer.println("</td>");
                    i_writer.println("</tr>");
                }
            }
            // End of the column items.
            if (needsExtraTable)
                i_writer.println("</table>");
            // End of the column.
            i_writer.println("</td>");
        }
        // end of the row containing the columns.
        i_writer.println("</tr>");
        i_writer.println("</table>");
    } // end processPanelDefinition

    /**
     * Counts only sub-dialog buttons that are direct column items of the given panel; a button
     * inside a group is not counted.
     */
    private void processSubDialogButtonSize(PanelDefinition panel) // processSubDialogButtonSize
            throws Exception
    {
        // Count the sub-dialog buttons in all columns of this panel.
        i_subDialogButtonSize = 0;
        int columnCount = getColumnCount(panel);
        for (int k = 0; k < columnCount; k++)
        {
            LinkedList<PanelElementDefinition> columnItems = getColumnItems(panel, k);
            for (PanelElementDefinition columnItem : columnItems)
            {
                if (columnItem instanceof SubDlgButtonDefinition)
                    i_subDialogButtonSize++;
            }
        }
    } // processSubDialogButtonSize

    /**
     * Returns the largest gridx plus one. Example: elements at gridx 0, 0 and 3 give 4; a panel
     * with no elements still gives 1.
     */
    private int getColumnCount(PanelDefinition panel) // getColumnCount
    {
        int max = 0;
        for (int i = 0; i < panel.getElementCount(); i++)
        {
            PanelElementDefinition panelElement = panel.getPanelElement(i);
            if (panelElement.getConstraints().gridx > max)
                max = panelElement.getConstraints().gridx;
        }
        return max + 1;
    } // end getColumnCount

    /**
     * Collects the elements whose gridx equals the column and insertion-sorts them by position y,
     * top to bottom.
     */
    private LinkedList<PanelElementDefinition> getColumnItems( // getColumnItems
            PanelDefinition panel,
            int column)
    {
        // The results are panel elements, from the top to the bottom.
        LinkedList<PanelElementDefinition> elems = new LinkedList<PanelElementDefinition>();
        for (int i = 0; i < panel.getElementCount(); i++)
        {
            PanelElementDefinition panelElement = panel.getPanelElement(i);
            if (panelElement.getConstraints().gridx == column)
            {
                // This element is in the requested column.
                // Insert the new element in the list, in order of position.
                int insertIndex = 0;
                Iterator<PanelElementDefinition> itr = elems.iterator();
                // Scans past every element with a y less than or equal to the new one, so elements
                // with equal y keep their definition order. Example: y values 10, 5, 10 come out
                // as 5, the first 10, the second 10.
                while (itr.hasNext())
                {
                    PanelElementDefinition curPosElem = itr.next();
                    if (panelElement.getPosition().y < curPosElem.getPosition().y)
                        break;
                    insertIndex++;
                }
                // insertIndex equals the list size when no later element was found, which appends
                // to the end.
                elems.add(insertIndex, panelElement);
            }
        }
        // return the result.
        return elems;
    } // end getColumnItems

    /**
     * Looks only at the column's direct items; a target list inside a group does not count.
     */
    private boolean containsTargetList(LinkedList<PanelElementDefinition> columnItems) // containsTargetList()
    {
        boolean result = false;
        for (PanelElementDefinition columnItem : columnItems)
        {
            if (columnItem instanceof TargetListDefinition)
            {
                result = true;
                break;
            }
        }
        return result;
    } // end containsTargetList()

    /**
     * The instanceof tests run in order and the first match wins, so a definition that is an
     * instance of several listed types is handled by the earliest one. Nested PanelDefinitions are
     * skipped here; groups and radio subgroups draw their own children.
     */
    private void buildPanelElement(PanelElementDefinition panelElement) // buildPanelElement
            throws Exception
    {
        // Build the panel element.
        if (panelElement instanceof CheckBoxGroupDefinition)
            processCheckBoxGroup((CheckBoxGroupDefinition) panelElement);
        else if (panelElement instanceof ItemGroupDefinition)
            processItemGroup((ItemGroupDefinition) panelElement);
        else if (panelElement instanceof PanelDefinition)
            ; // ignore these
        else if (panelElement instanceof CheckBoxDefinition)
            processCheckbox((CheckBoxDefinition) panelElement, null);
        else if (panelElement instanceof ComboBoxDefinition
                || panelElement instanceof ListBoxDefinition)
            processListBoxComboBox((ListDefinition) panelElement);
        else if (panelElement instanceof EditCtrlDefinition)
            processEditCtrl((EditCtrlDefinition) panelElement);
        else if (panelElement instanceof RadioGroupDefinition)
            processRadioGroup((RadioGroupDefinition) panelElement);
        else if (panelElement instanceof StaticCtrlDefinition)
            processStatic((StaticCtrlDefinition) panelElement);
        else if (panelElement instanceof SrcListDefinition)
            processSrcList((SrcListDefinition) panelElement);
        else if (panelElement instanceof TargetListDefinition)
            processTargetList((TargetListDefinition) panelElement);
        else if (panelElement instanceof SubDlgButtonDefinition)
            processSubDialog((SubDlgButtonDefinition) panelElement);
        else if (panelElement instanceof FileSystemBrowserDefinition)
            processFileBrowser((FileSystemBrowserDefinition) panelElement);
        else
        {
            // Unknown element types produce an HTML comment and a warning, and rendering continues
            // with the next element.
            String msg = "Unexpected element type: " + panelElement.getClass().getName() +
                    ". Element ignored.";
            i_writer.println("<!-- " + msg + " -->");
            c_Logger.warn(msg);
        }
    } // end buildPanelElement

    /**
     * With a groupId this is a group's master checkbox and takes the group's id, so its state is
     * posted and looked up under that id. The visible checkbox has no name attribute; the hidden
     * input named with the id carries the posted value.
     */
    private void processCheckbox( // processCheckbox
            CheckBoxDefinition panelElement,
            String groupId)
    {
        // Is this a standalone checkbox, or part of a check group?
        String id = getHTMLId(panelElement);
        String onClicked;
        // Group members call a different client handler from standalone checkboxes.
        if (groupId != null)
        {
            // Part of a group. Use different prefixes and callback.
            id = groupId;
            onClicked = "onclick='onSpdCheckGroupClicked(this)'";
        }
        else
            onClicked = "onclick='onSpdCheckClicked(this)'";
        // Get the title for the control.
        String title = getHTMLLabel(panelElement);
        // Get the tool tip.
        String tip = getHTMLToolTip(panelElement);
        // Use the default state unless overriden by the request.
        String lastValue = getParameterValue(id);
        // A posted "true" checks the box, any other posted value unchecks it, and with no posted
        // value the definition's default state applies. Example: posted "false" with default state
        // true gives unchecked.
        boolean isChecked = (lastValue != null && lastValue.equals("true") ||
                lastValue == null && panelElement.getDefaultState());
        // Get the checked state.
        String checkedText = (isChecked ? "checked='true'" : "");
        // Get the control access key.
        String accessKey = getHTMLAccessKey(panelElement);
        // Write out the checkbox element.
        formattedPrint(
                "<table class='spdControl' cellspacing='0' cellpadding='0'><tr>\n" +
                        "  <td>\n" +
                        "    <input class='spdCheckbox' id='{0}' type='checkbox' {1} {2} {4} {5} {6}/>\n" +
                        "    <input name='{0}' type='hidden' value='{7}' />\n" +
                        "  </td><td>\n" +
                        "    <label class='spdControlText' id='{0}_label'  for='{0}' {1} {6}>{3}</label>\n" +
                        "  </td>\n" +
                        "</tr></table>",
                id, tip, checkedText, title, accessKey, onClicked, i_disabledAttribute,
                String.valueOf(isChecked));
    } // end processCheckbox

    /**
     * Writes one select for both combo boxes (size 1) and list boxes (size 5 by default) and fills
     * it from fixed items or, with a dynamic source, from the variables chosen in another list.
     */
    private void processListBoxComboBox(ListDefinition panelElement) // processListBoxComboBox
            throws Exception
    {
        // Get the basic attributes.
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        // Select the appropriate size.
        int numToDisplay = 1; // combobox default
        String multiple = "";
        String sourceType = "";
        String customAttributePair = "";
        String useValues = "";
        // sourceType stays an empty string when the definition has no source type, and that empty
        // value is written as the source_type attribute.
        if (panelElement.getSourceType() != null)
            sourceType = panelElement.getSourceType().toString();
        if (panelElement instanceof ListBoxDefinition)
        {
            numToDisplay = 5; // default for listbox
        }
        // use_values is written as "true" or "false" only for value-label lists; for any other
        // source type it is written empty.
        if (panelElement.getSourceType() == ListDefinition.ValueSourceType.value_labels)
        {
            if (panelElement.getUseValues())
                useValues = "true";
            else
                useValues = "false";
        }
        else if (panelElement.getSourceType() == ListDefinition.ValueSourceType.custom_attribute)
        {
            // The custom attribute name is escaped because it is placed inside a quoted attribute
            // value.
            customAttributePair = CUSTOM_ATTRIBUTE_TAG + "='" +
                    HTMLUtil.escapeHTMLAttribute(panelElement.getCustomAttrName()) + "'";

        }
        // see if multi-selection is on
        if (panelElement instanceof ListBoxDefinition &&
                (((ListBoxDefinition) panelElement).getSelectionType() == ListBoxDefinition.SelectionType.multi_select ||
                ((ListBoxDefinition) panelElement).getSelectionType() == ListBoxDefinition.SelectionType.checkbox_select))
        {
            multiple = "multiple='true'";
        }
        // See if there's dynamic list content.
        String dynamicSource = "";
        // The dynamic source is the control id of the list whose chosen variables feed this one;
        // it is also written into the dynamic_source attribute.
        if (panelElement.isDynamicSourceType())
        {
            dynamicSource = panelElement.getTargetListId();
        }
        // Draw the element.
        formattedPrint(
                "<div class='spdControl' >\n" +
                        "  <div>\n" +
                        "    <label class='spdControlLabel' id='{0}_label' for='{0}' {1} {4}>{2}</label>\n" +
                        "  </div>\n" +
                        "  <div>\n" +
                        "    <select id='{0}' name='{0}' class='spdCombobox' size='{5}' {1} {3} {4} {6} " +
                        " dynamic_source='{7}' source_type='{8}' {9} use_values='{10}' >",
                id, tip, title, accessKey, i_disabledAttribute, numToDisplay, multiple,
                dynamicSource, sourceType, customAttributePair, useValues);
        // Retrieve the contents
        // Determine which item is default, for future selection.
        String defaultItem = locateDefaultListItem(panelElement);
        // Fixed items come from the definition in their defined order.
        Vector<ListDefinition.ListItem> items = panelElement.getListItems();
        // Static lists select the single item returned by locateDefaultListItem.
        if (!panelElement.isDynamicSourceType())
        {
            // Use the defined values, present them in order.
            for (int i = 0; i < items.size(); i++)
            {
                ListDefinition.ListItem item = items.get(i);
                String itemValue = HTMLUtil.escapeHTMLAttribute(item.getIdentifier());
                String itemTitle = HTMLUtil.escapeHTMLText(item.getTitle());
                // The comparison uses the raw identifier, since defaultItem holds an unescaped
                // identifier from the definition or the request.
                String selectedText = (item.getIdentifier().equals(defaultItem) ? "selected='true'" : "");
                formattedPrint("    <option value='{0}' title='{1}' {2}>{3}</option>",
                        itemValue, itemTitle, selectedText, itemTitle);
            }
        }
        else
        {
            // Pull out the values of the specified list.
            // We know we are dealing with a VarListDefinition.
            initializeVariableList();
            // findDialogElement searches the current panel and then the other panels. The found
            // element is cast to VarListDefinition here and to TargetListDefinition on the next
            // lines.
            VarListDefinition targetListElement = (VarListDefinition) findDialogElement(dynamicSource);
            VariableFilter filter = new VariableFilter(targetListElement);
            // The variables posted for the source list that exist in the variable list and pass
            // that list's filter, in posted order.
            ArrayList<VariableListItem> defaultVars = findDefaultVariables((TargetListDefinition) targetListElement, filter);
            // Values posted for this combo or list box; an option is preselected when its value is
            // a key here.
            HashMap<String, String> defaultsHash = getDefaultsHash(panelElement);
            // Generate the options
            if (panelElement.getSourceType() == ListDefinition.ValueSourceType.variable_names)
            {

                // Variable-name lists offer one option per chosen variable, with the name as both
                // value and text.
                for (int i = 0; i < defaultVars.size(); i++)
                {
                    VariableListItem varItem = defaultVars.get(i);
                    String itemLabel = HTMLUtil.escapeHTMLText(varItem.getName());
                    String itemValue = HTMLUtil.escapeHTMLAttribute(varItem.getName());
                    // Selection is decided by whether the escaped variable name is a key in
                    // defaultsHash.
                    boolean selected = defaultsHash.get(itemValue) != null;
                    String itemSelected = "";
                    if (selected)
                        itemSelected = "selected='true'";
                    formattedPrint("        <option value='{0}'  " + itemSelected + " >{1}</option>",
                            itemValue, itemLabel);
                }

            }
            else
            {
                // Construct the list with generateListOptions
                String activeDataSet = getParameterValue("dataset.uri");
                // An absent custom attribute name is passed on as an empty string rather than
                // null.
                String customAttributeName = "";
                if (panelElement.getCustomAttrName() != null)
                    customAttributeName = panelElement.getCustomAttrName();

                // Value-label and custom-attribute options are built by the static helper, which
                // fetches dataset metadata through VariableRequester for the posted dataset and
                // table.
                String options = generateListOptions(defaultVars, sourceType, useValues,
                        activeDataSet, getParameterValue("dataset.table"), customAttributeName, i_session, i_securityToken, defaultsHash);
                // The helper's result is one string of OPTION elements with no line breaks,
                // written as a single line.
                i_writer.println(options);
            }
        }
        // Finish the element
        i_writer.println("    </select>");
        i_writer.println("  </div>");
        i_writer.println("</div>");
    } // end processListBoxComboBox

    /**
     * Loads the variable list once per builder from the posted dataset.uri and dataset.table;
     * later calls reuse it.
     */
    private void initializeVariableList() // initializeVariableList
            throws Exception
    {
        if (i_variableList == null)
        {
            String activeDataSet = getParameterValue("dataset.uri");
            String activeTable = getParameterValue("dataset.table");
            i_variableList = VariableRequester.getVariableList(
                    i_session, i_securityToken, activeDataSet, activeTable);
            // A missing list stops rendering with a localized message whose first argument is the
            // table and second is the dataset.
            if (i_variableList == null)
            {
                // Variable list doesn't exist. Stop here.
                String msg = i_i18n.get("spd/errorTableNotFound");
                msg = MessageFormat.format(msg, activeTable, activeDataSet);
                throw new SpdMessageException(msg);
            }
        }
    } // initializeVariableList()

    /**
     * Builds a set of the values posted for this control: only a String[] value counts, and a
     * single String value or a missing one gives an empty set. Each value maps to itself, so
     * lookups just test membership.
     */
    private HashMap<String, String> getDefaultsHash( // getDefaultsHash
            PanelElementDefinition panelElement)
    {
        Object varValue = i_parameters.get(panelElement.getControlId());
        String[] defaults = new String[0];
        if (varValue != null
                && varValue instanceof String[])
            defaults = (String[]) varValue;
        // Initial capacity is 1.5 times the number of values; with no values it is 0, which
        // HashMap accepts.
        HashMap<String, String> defaultsHash = new HashMap<String, String>(3 * defaults.length / 2);
        for (int j = 0; j < defaults.length; j++)
        {
            defaultsHash.put(defaults[j], defaults[j]);
        }
        return defaultsHash;
    } // getDefaultsHash

    /**
     * A posted value that equals an item identifier wins; otherwise the result is the last item
     * flagged as default, or an empty string if none is flagged.
     */
    private String locateDefaultListItem(ListDefinition panelElement) // locateDefaultItem
    {
        String lastValue = getParameterValue(panelElement.getControlId());
        String defaultItem = "";
        // Pick out the defined default value, and use it if we have no specified default.
        Vector<ListDefinition.ListItem> items = panelElement.getListItems();
        for (int i = 0; i < items.size(); i++)
        {
            ListDefinition.ListItem item = items.get(i);
            // Example: items A and B both flagged default. With posted "B", A is taken as default
            // first and B then matches and ends the loop, giving B. With posted "C", the loop ends
            // on B.
            if (lastValue != null &&
                    item.getIdentifier().equals(lastValue))
            {
                // We've got a last value. Now find the title.
                defaultItem = lastValue;
                break;
            }
            else if (item.isDefaultItem())
            {
                defaultItem = item.getIdentifier();
            }
        }
        return defaultItem;
    } // end locateDefaultItem

    /**
     * Writes one radio button named after its group, so the group's radios are mutually exclusive
     * and the checked one posts its own id as the value. If the item has a subgroup, the
     * subgroup's elements are drawn beneath it.
     */
    private void processRadioItem( // processRadioItem
            RadioItemDefinition panelElement,
            String groupName,
            String defaultItem)
            throws Exception
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        // See if we are disabled.
        String disabledAttribute = i_disabledAttribute;
        // The radio itself uses the disabled state inherited from enclosing groups.
        String checked = "";
        boolean isChecked = false;
        // Each radio posts its own id under the group's name. defaultItem is the request value
        // when it names an item of the group, else the group's default item.
        isChecked = panelElement.getControlId().equals(defaultItem);
        if (isChecked)
            checked = "checked='true'";
        formattedPrint(
                "<table class='spdControl' cellspacing='0' cellpadding='0'><tr>\n" +
                        "  <td>\n" +
                        "    <input class='spdRadio' id='{0}' name='{5}' type='radio' onclick='onPerformRadioGroupToggling(this) '\n" +
                        "value='{0}' {1} {2} {4} {6} />\n" +
                        "  </td><td>\n" +
                        "    <label class='spdControlText' id='{0}_label'  for='{0}' {1} {6}>{3}</label>\n" +
                        "  </td>\n" +
                        "</tr></table>",
                id, tip, checked, title, accessKey, groupName, i_disabledAttribute);
        // Process subgroup child elements, if any.
        if (panelElement.getHasSubGroup())
        {
            // Activate or deactivate the subgroup as required.
            if (!isChecked)
                i_disabledAttribute = "disabled='true'";
            // Process the subelement contents.
            i_writer.println("<div>");
            // Children go through buildPanelElement, so subgroups may contain any supported
            // element type, including further groups.
            for (int i = 0; i < panelElement.getElementCount(); i++)
            {
                PanelElementDefinition subElement = panelElement.getPanelElement(i);
                buildPanelElement(subElement);
            }
            i_writer.println("</div>");
        }
        // Restore the original disabled attribute.
        i_disabledAttribute = disabledAttribute;
    } // end processRadioItem

    /**
     * Writes a labelled text input whose value is the posted value or else the definition's
     * default, escaped before it is written into the attribute.
     */
    private void processEditCtrl(EditCtrlDefinition panelElement) // processEditCtrl
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        // Max length for variable name type editboxes.
        String editMaxLength = "";
        // Variable-name edit boxes get a 64-character limit; other parse types get no maxlength.
        if (panelElement.getParseType() == EditCtrlDefinition.ParseType.variableName)
            editMaxLength = "maxlength='64' "; // TODO: decide what to do on variable name length issue
        // Check for a stored value.
        String value = getParameterValue(panelElement.getControlId());
        if (value == null)
            value = panelElement.getDefaultValue();
        // Escape and protect against HTML and javascript injection.
        // TODO: may need additional scrubbing of javascript entities.
        value = HTMLUtil.escapeHTMLAttribute(value);
        // Construct the validation attributes.
        String validateAttr = getIsRequiredAttribute(panelElement);
        // NaN means no bound, and the attribute is then left out. Example: min 0 and max NaN add
        // only minValue='0.0', because the double is formatted with Double.toString.
        if (!Double.isNaN(panelElement.getMinValue()))
            validateAttr += " minValue='" + panelElement.getMinValue() + "'";
        if (!Double.isNaN(panelElement.getMaxValue()))
            validateAttr += " maxValue='" + panelElement.getMaxValue() + "'";
        // parseType is always written, so client validation can read it for every edit box.
        validateAttr += " parseType='" + panelElement.getParseType().toString() + "'";
        // Generate the UI.
        formattedPrint(
                "<div class='spdControl'>\n" +
                        "  <div>\n" +
                        "    <label class='spdControlLabel' id='{0}_label' for='{0}' {1} {6}>{3}</label>\n" +
                        "  </div>\n" +
                        "  <div>\n" +
                        "    <input class='spdEditbox' id='{0}' name='{0}' type='text' {7}value='{2}' {1} {4} {5} {6}/>\n" +
                        "  </div>\n" +
                        "</div>",
                id, tip, value, title, accessKey, validateAttr, i_disabledAttribute, editMaxLength);
    } // end processEditCtrl

    /**
     * A static control is plain label text in a div; it has no tip or access key, but it can be
     * disabled.
     */
    private void processStatic(StaticCtrlDefinition panelElement) // processStatic
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        formattedPrint("<div id='{0}' class='spdControl spdStatic' {1}>{2}</div>",
        	id, i_disabledAttribute, title);
    } // end processStatic

    /**
     * Prepares the shared variable list (filtered for this list, then sorted), writes the label
     * and optional preference menu, and lists the variables as options. For move lists, variables
     * already posted for a target list are left out.
     */
    private void processSrcList(SrcListDefinition panelElement) // processSrcList
            throws Exception
    {
        // Apply the filter to the variable list.
        initializeVariableList();
        // The filter is applied to the shared list itself, so later users of i_variableList see
        // the same filtered contents.
        i_variableList.applyFilter(new VariableFilter(panelElement));
        // Sort the variable list based on preferences.
        VariableList.SortOrder order = (VariableList.SortOrder) getPreferenceWithOverride("variable.sort", "spd/sortVariable", VariableList.SortOrder.class, VariableList.SortOrder.none);
        i_displayOption = (VariableList.DisplayOption) getPreferenceWithOverride("variable.display", "spd/displayVariable", VariableList.DisplayOption.class, VariableList.DisplayOption.labels);
        i_variableList.sort(order, i_displayOption);
        // Gather required information to build the list.
        boolean isMove = (panelElement.getTransferOp() == SrcListDefinition.TransferOp.move);
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        String isMoveAttr = (isMove ? "true" : "false");
        String uriLocation = "";
        String uriParameters = "";
        String dataset_uri = "";
        String credentialNameAttr = "";
        String serviceClass = "";
        // Retrieve the URI location and parameters from the request parameters.
        if (i_parameters.containsKey("uriLocation"))
        {
            uriLocation = getParameterValue("uriLocation");
            if (uriLocation != null)
                uriLocation = HTMLUtil.escapeHTMLAttribute(uriLocation);
        }
        if (i_parameters.containsKey("uriParameters"))
        {
            uriParameters = getParameterValue("uriParameters");
            if (uriParameters != null)
                uriParameters = HTMLUtil.escapeHTMLAttribute(uriParameters);
        }
        if (i_parameters.containsKey("serviceClass"))
        {
        	serviceClass = getParameterValue("serviceClass");
        	if (serviceClass != null)
        		serviceClass = HTMLUtil.escapeHTMLAttribute(serviceClass);
        }
        if (i_parameters.containsKey("dataset.uri"))
        {
            dataset_uri = getParameterValue("dataset.uri");
            if (dataset_uri != null)
                dataset_uri = HTMLUtil.escapeHTMLAttribute(dataset_uri);
        }

        // The credential attribute is written only when the parameter is present; otherwise the
        // placeholder {7} stays empty.
        if (i_parameters.containsKey("repositoryCredentialName"))
        {
            String credentialName = getParameterValue("repositoryCredentialName");
            credentialNameAttr = "repositoryCredentialName='" 
            	+ HTMLUtil.escapeHTMLAttribute(credentialName) + "'";
        }
        // Create the label and the preference menu
        formattedPrint(
                "<div class='spdControl'>\n" +
                        "  <table style='width:100%' cellspacing='0' cellpadding='0'><tr valign='bottom'><td>\n" +
                        "    <label class='spdControlLabel' id='{0}_label' for='{0}' {1}>{2}</label>\n" +
                        "    </td>",
                id, tip, title);
        
        // The preference menu is drawn only when a download generator was supplied.
        if (i_downloadGenerator != null) {
	        i_writer.println("    <td style='text-align:right'>");
	        createMenu(order, i_displayOption);
	        i_writer.println("    </td>");
        }
        // Create the element.
        formattedPrint(
                "  </tr></table>\n" +
                        "  <div>\n" +
                        "    <select id='{0}' class='spdList' size='8' multiple='true' " +
                        "onchange='onSpdSrcFocus(this)' onfocus='onSpdSrcFocus(this)' " +
                        "isMove='{4}' {1} {3} uriLocation='{5}'  dataset.uri='{6}' " +
                        "{7} uriParameters='{8}' serviceClass='{9}' >",
                id, tip, title, accessKey, isMoveAttr,
                uriLocation, dataset_uri, credentialNameAttr, uriParameters, serviceClass);
        /*
         * For MOVE lists, skip variables that have been allocated to another
         * target list.
         */
        HashMap<String, VariableListItem> usedVariables = (isMove ? getUsedVariables() : null);
        // Iterates the filtered, sorted list, so options appear in the chosen sort order.
        Iterator<VariableListItem> itr = i_variableList.iterator();
        while (itr.hasNext())
        {
            VariableListItem item = itr.next();
            // Keys are variable names, matching the names posted for target lists.
            if (usedVariables != null && usedVariables.containsKey(item.getName()))
                continue;
            String itemValue = HTMLUtil.escapeHTMLAttribute(item.getName());
            // The attribute-escaped display text is used both as the option's title and as its
            // visible text.
            String itemTitle = HTMLUtil.escapeHTMLAttribute(buildVariableDisplayText(item));
            // Get the varInfo
            String varInfoAttr = getVarInfoAttribute(item);
            // Write out the option for this item.
            formattedPrint(
                    "      <option value='{0}' originalIndex='{1}' title='{2}' {3} >{4}</option>",
                    itemValue, item.getPosition(), itemTitle, varInfoAttr, itemTitle);
        }
        // Finish the element.
        i_writer.println("    </select>");
        i_writer.println("  </div>");
        i_writer.println("</div>");
    } // end processSrcList

    /**
     * Writes a popup menu for choosing display by names or labels and the sort order, then a
     * script that initializes it once the page loads. The active choice in each group carries the
     * dot icon.
     */
    private void createMenu( // createMenu
            VariableList.SortOrder order,
            VariableList.DisplayOption displayOption)
    {
        Vector<Object> args = new Vector<Object>();
        // Arguments 0 to 4 are the menu texts, 5 to 9 the icon attributes in the same order, 10
        // the arrow image, 11 to 15 the enum names sent to onVariablePrefChange, 16 the button
        // tooltip and 17 the unique menu id.
        args.add(i_i18n.get("spd/displayVariable_Names"));
        args.add(i_i18n.get("spd/displayVariable_Labels"));
        args.add(i_i18n.get("spd/sortVariable_FileOrder"));
        args.add(i_i18n.get("spd/sortVariable_Alphabetically"));
        args.add(i_i18n.get("spd/sortVariable_MeasurementLevel"));
        String displayVariable = displayOption.toString();
        addIcon(args, VariableList.DisplayOption.names.toString(), displayVariable);
        addIcon(args, VariableList.DisplayOption.labels.toString(), displayVariable);
        String sortVariable = order.toString();
        addIcon(args, VariableList.SortOrder.none.toString(), sortVariable);
        addIcon(args, VariableList.SortOrder.alphanumeric.toString(), sortVariable);
        addIcon(args, VariableList.SortOrder.measurement.toString(), sortVariable);
        args.add(i_spdContext + "/images/down_arrow.png");
        args.add(VariableList.DisplayOption.names.toString());
        args.add(VariableList.DisplayOption.labels.toString());
        args.add(VariableList.SortOrder.none.toString());
        args.add(VariableList.SortOrder.alphanumeric.toString());
        args.add(VariableList.SortOrder.measurement.toString());
        args.add(i_i18n.get("spd/preferences"));
        // A fresh id per menu keeps the xml block, the span id S-prefixed with it and the load
        // function separate when several source lists are drawn.
        String uniqueId = generateUniqueName();
        args.add(uniqueId);
        formattedPrint(
                "    <span id='S{17}' class='spdSortPreferenceButton' title='{16}'>\n" +
                        "    <xml id='{17}'>\n" +
                        "      <menubar>\n" +
                        "        <menupopup menutext='' icon='{10}'>\n" +
                        "          <menucmd {5} menutext='{0}' oncmd='onVariablePrefChange(\"S{17}\",\"displayVariable\",\"{11}\")'></menucmd>\n" +
                        "          <menucmd {6} menutext='{1}' oncmd='onVariablePrefChange(\"S{17}\",\"displayVariable\",\"{12}\")'></menucmd>\n" +
                        "          <menusep></menusep>\n" +
                        "          <menucmd {7} menutext='{2}' oncmd='onVariablePrefChange(\"S{17}\",\"sortVariable\",\"{13}\")'></menucmd>\n" +
                        "          <menucmd {8} menutext='{3}' oncmd='onVariablePrefChange(\"S{17}\",\"sortVariable\",\"{14}\")'></menucmd>\n" +
                        "          <menucmd {9} menutext='{4}' oncmd='onVariablePrefChange(\"S{17}\",\"sortVariable\",\"{15}\")'></menucmd>\n" +
                        "        </menupopup>\n" +
                        "      </menubar>\n" +
                        "    </xml>\n" +
                        "    </span>",
                args.toArray());
        // The load function's name includes the menu id, so several menus on a page do not
        // overwrite one another's handlers.
        formattedPrint(
                "<script type='text/javascript'> \n" +
                        "    function onSpdMenuLoad_{0}()",
                        uniqueId);
        i_writer.println("    {");
        formattedPrint("       initMenuBar('{0}');", uniqueId);
        i_writer.println("    }");
        // Uses addEventListener where the browser has it and falls back to attachEvent otherwise.
        formattedPrint(
                "    if (window.addEventListener)\n" +
                        "        window.addEventListener(\'load\', onSpdMenuLoad_{0}, false);\n" +
                        "    else if (window.attachEvent)\n" +
                        "        window.attachEvent(\'onload\', onSpdMenuLoad_{0} );\n" +
                        "</script>",
                        uniqueId);
    } // end createMenu

    /**
     * Resolves an enum setting: the request parameter first, otherwise the user preference.
     * Preference lookup failures are logged and treated as missing, and a missing, empty or
     * unknown value yields the default.
     */
    private Enum getPreferenceWithOverride( // getPreferenceWithOverride
            String parameterKey,
            String preferenceKey,
            Class enumClass,
            Enum defaultEnum)
    {
        String value = getParameterValue(parameterKey);
        if (value == null)
        {
            try
            {
                value = UserPrefUtil.getValue(preferenceKey, i_securityToken);
            }
            catch (Throwable e)
            {
                c_Logger.warn("Error getting user preference " + preferenceKey + ". Reason " + e.toString());
            }
        }
        Enum enumValue = defaultEnum;
        if (value != null && value.length() > 0)
        {
            try
            {
                // Enum.valueOf is case-sensitive: "alphanumeric" gives SortOrder.alphanumeric,
                // while "Alphanumeric" throws and the default none is used.
                enumValue = Enum.valueOf(enumClass, value);
            }
            catch (IllegalArgumentException e)
            {
                c_Logger.warn("Invalid value '" + value + "' for property '" + parameterKey +
                        "'. Default value of '" + defaultEnum.toString() + "' will be used.");
            }
        }
        return enumValue;
    } // getPreferenceWithOverride

    /**
     * The counter is what separates names created within the same millisecond. Example: at a time
     * whose milliseconds modulo 100000 are 12345, with counter 7, the name is M12345_7.
     */
    static private synchronized String generateUniqueName() // generateUniqueName
    {
        c_uniqueId++;
        return "M" + (System.currentTimeMillis() % 100000) + "_" + c_uniqueId;
    } // end generateUniqueName

    /**
     * Appends the dot icon attribute when this menu entry's value equals the current setting,
     * compared case-insensitively, and an empty string otherwise, so each menucmd gets its icon by
     * position.
     */
    private void addIcon( // addIcon
            Vector<Object> args,
            String preferenceValue,
            String variable)
    {
        String iconEnabled = "icon='" + i_spdContext + "/images/dot.png'";
        String iconDisabled = "";
        if (preferenceValue.equalsIgnoreCase(variable))
            args.add(iconEnabled);
        else
            args.add(iconDisabled);
    } // addIcon()

    /**
     * Writes two table cells: an add button, initially disabled, and a labelled target. A
     * multi-item list becomes a visible select plus a hidden select for posting; a single-item
     * list becomes a read-only text input plus a hidden input.
     */
    private void processTargetList(TargetListDefinition panelElement) // processTargetList
    {
        // Gather required information to build the list.
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        // Construct the validation attributes.
        String validateAttr = getIsRequiredAttribute(panelElement);
        // Agents.
        String buttonJSMethod = (panelElement.isMultiItemList() ? "onSpdTargetMulti(this)"
                : "onSpdTargetSingle(this)");
        String addToolTip = HTMLUtil.escapeHTMLAttribute(i_i18n.get("spd/addVariableButtonTip"));
        // Constraints data.
        VariableFilter filter = new VariableFilter(panelElement);
        // The filter travels as an attribute on the add button, next to the list it belongs to.
        String filterAttr = "filter='" + filter.getFilterAsString() + "'";
        // Any default variables?
        ArrayList<VariableListItem> defaultVars = findDefaultVariables(panelElement, filter);
        // Build the elements.
        formattedPrint(
                "  <td class='spdVariableButtonColumn'>\n" +
                        "    <button class='spdVaribleButton' type='button' disabled='true' isAdd='true' " +
                        "onclick='{4}' title='{5}' {6}><img src='/statistics-portal/images/arrow_button_image_disabled.png'></button>\n" +
                        "  </td><td>\n" +
                        "    <div>\n" +
                        "      <label class='spdControlLabel' id='{0}_label' for='{0}' {1}>{2}</label>\n" +
                        "    </div>\n" +
                        "    <div>",
                        id, tip, title, accessKey, buttonJSMethod, addToolTip, filterAttr);
        // Build the target list.
        if (panelElement.isMultiItemList())
        {
            // The visible select has an id but no name, so it is not posted itself; the hidden
            // select below carries the posted values.
            formattedPrint(
                    "      <select id='{0}' class='spdList' size='7' " +
                            "isTarget='true' multiple='true' onchange='onSpdMultiFocus(this)' " +
                            "onfocus='onSpdMultiFocus(this)' {1} {2} {3}>",
                            id, tip, accessKey, validateAttr);
            // Output the default items.
            for (int i = 0; i < defaultVars.size(); i++)
            {
                VariableListItem varItem = defaultVars.get(i);
                String itemLabel = HTMLUtil.escapeHTMLText(buildVariableDisplayText(varItem));
                String itemValue = HTMLUtil.escapeHTMLAttribute(varItem.getName());
                // Get the varInfo
                String varInfoAttr = getVarInfoAttribute(varItem);
                formattedPrint(
                        "        <option value='{0}' originalIndex='{1}' title='{2}' {3}>{4}</option>",
                        itemValue, varItem.getPosition(), itemLabel, varInfoAttr, itemLabel);
            }
            i_writer.println("      </select>");
            // This is a hidden select for posting.
            formattedPrint(
                    "      <select name='{0}' style='display:none' multiple='true'>", id);
            // Output the default items.
            for (int i = 0; i < defaultVars.size(); i++)
            {
                String itemValue = HTMLUtil.escapeHTMLAttribute(
                        defaultVars.get(i).getName());
                formattedPrint(
                        "        <option value='{0}' selected='true'></option>", itemValue);
            }
            i_writer.println("      </select>");
        }
        else
        {
            // The highlighted class marks a single target that already holds a variable.
            String className = (defaultVars.size() > 0 ? "spdTargetSingle_highlighted"
                    : "spdTargetSingle");
            // A single target keeps only the first default variable; any further posted names are
            // not shown.
            String value = (defaultVars.size() > 0 ? HTMLUtil
                    .escapeHTMLAttribute(defaultVars.get(0).getName())
                    : "");
            String label = (defaultVars.size() > 0 ? HTMLUtil
                    .escapeHTMLText(buildVariableDisplayText(defaultVars.get(0))) : "");
            String originalIndex = (defaultVars.size() > 0 ? "originalIndex='"
                    + defaultVars.get(0).getPosition() + "'"
                    : "");
            String varInfoAttr = (defaultVars.size() > 0 ? getVarInfoAttribute(defaultVars.get(0))
                    : "");
            // The read-only field shows the display text, while the hidden input of the same name
            // posts the variable name.
            formattedPrint(
                    "    <input id='{0}' class='{3}' type='text' readonly='true' value='{1}' " +
                            "onfocus='onSpdSingleFocus(this)' {4} {5} {6} {7} {8}/>\n" +
                            "    <input name='{0}' type='hidden' value='{2}' />",
                            id, label, value,
                            className, tip,
                            accessKey, validateAttr, originalIndex, varInfoAttr);
        }
        i_writer.println("    </div>");
        i_writer.println("  </td>");
    } // end processTargetList

    /**
     * Writes the group as a fieldset and passes its escaped id to each item as the radio name, so
     * the group's choice is posted under that id.
     */
    private void processRadioGroup(RadioGroupDefinition panelElement) // processRadioGroup
            throws Exception
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        formattedPrint("<fieldset class='spdGroup' id='{0}' {1} {2}><legend>{3}</legend>",
                id, tip, i_disabledAttribute, title);
        // Determine which item is default, for future selection.
        String defaultItem = locateDefaultRadio(panelElement);
        for (int i = 0; i < panelElement.radioItemCount(); i++)
        {
            i_writer.println("<div>");
            RadioItemDefinition radioItem = panelElement.getRadioItem(i);
            processRadioItem(radioItem, id, defaultItem);
            i_writer.println("</div>");
        }
        i_writer.println("</fieldset>");
    } // end processRadioGroup

    /**
     * Same rule as locateDefaultListItem, matching radio control ids: a posted id that names an
     * item wins, otherwise the last item flagged default, otherwise an empty string.
     */
    private String locateDefaultRadio(RadioGroupDefinition panelElement) // locateDefaultRadio
    {
        String lastValue = getParameterValue(panelElement.getControlId());
        String defaultItem = "";
        // Pick out the defined default value, and use it if we have no specified default.
        for (int i = 0; i < panelElement.radioItemCount(); i++)
        {
            RadioItemDefinition item = panelElement.getRadioItem(i);
            if (lastValue != null &&
                    item.getControlId().equals(lastValue))
            {
                // We've got a last value. Now find the title.
                defaultItem = lastValue;
                break;
            }
            else if (item.getIsDefault())
            {
                defaultItem = item.getControlId();
            }
        }
        return defaultItem;
    } // end locateDefaultRadio

    /**
     * Draws a fieldset whose first element, when it is a checkbox, acts as the master: it posts
     * under the group's id, and when it is unchecked the remaining elements are written disabled.
     */
    private void processCheckBoxGroup(CheckBoxGroupDefinition panelElement) // processCheckBoxGroup
            throws Exception
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        // See if we are disabled.
        String disabledAttribute = i_disabledAttribute;
        i_writer.println("<fieldset class='spdGroup'><legend>" + title + "</legend>");
        // Build the group elements; the first checkbox is the master checkbox.
        for (int i = 0; i < panelElement.getElementCount(); i++)
        {
            PanelElementDefinition subElement = panelElement.getPanelElement(i);
            // If the first element is not a checkbox it is built like any other element and
            // nothing is disabled.
            if (i == 0 && subElement instanceof CheckBoxDefinition)
            {
                // Set the master checkbox state.
                processCheckbox((CheckBoxDefinition) subElement, id);
                // Activate or deactivate the subgroup as required.
                String lastValue = getParameterValue(id);
                // This is the negation of processCheckbox's checked rule. Example: posted "false",
                // or no posted value with a default state of false, disables the rest of the
                // group.
                if (lastValue != null && !lastValue.equals("true") ||
                        lastValue == null && !((CheckBoxDefinition) subElement).getDefaultState())
                {
                    i_disabledAttribute = "disabled='true'";
                }
            }
            else
            {
                buildPanelElement(subElement);
            }
        }
        i_writer.println("</fieldset>");
        // Restore the original disabled attribute.
        i_disabledAttribute = disabledAttribute;
    } // end processCheckBoxGroup()

    /**
     * Draws a fieldset around the group's elements; a required group carries isRequired on the
     * fieldset itself.
     */
    private void processItemGroup(ItemGroupDefinition panelElement) // processItemGroup
            throws Exception
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String validateAttr = getIsRequiredAttribute(panelElement);
        formattedPrint("<fieldset class='spdGroup' id='{0}' {2}><legend>{1}</legend>", id,
                title, validateAttr);
        // Build the group elements.
        for (int i = 0; i < panelElement.getElementCount(); i++)
        {
            PanelElementDefinition subElement = panelElement.getPanelElement(i);
            buildPanelElement(subElement);
        }
        // An empty group still gets a comment line inside the fieldset.
        if (panelElement.getElementCount() == 0)
        {
            i_writer.println("  <!-- Empty groups won't display right in some versions of IE.  -->");
        }
        i_writer.println("</fieldset>");
    } // end processItemGroup()

    /**
     * Writes a button that opens a sub-dialog, then draws the sub-dialog's full panel with Close
     * and optional Help buttons into the shared sub-dialog buffer.
     */
    private void processSubDialog(SubDlgButtonDefinition panelElement) // processSubDialog
            throws Exception
    {
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        // Generate a unique id for the subdialog.
        String subDialogId = generateUniqueName();
        // show dialog event call argument
        String clickParms = "\"" + i_mainDialogID + "\", \"" + subDialogId + "\"";
        // Generate the button.
        if (i_subDialogButtonCount == 0)
        {
            // Start an extra cell for the sub-dialogs.
            formattedPrint("<td>");
        }
        formattedPrint(
                "<div class='spdControl' >\n" +
                    "  <button class='spdSubDialogButton' id='{0}' type='button' {1} {3} onclick='onSpdSubDialog({4})' >{2}</button></div>",
                id, tip, title, accessKey, clickParms);
        i_subDialogButtonCount++;
        if (i_subDialogButtonCount == i_subDialogButtonSize)
        {
            // End of the sub-dialogs. Close the extra cell.
            formattedPrint("</td>");
        }
        // Generate the sub-dialog.
        DialogDefinition subDialog = panelElement.getDialogDefinition();
        // Display the sub-dialog, using a new context.
        if (i_subDialogWriter == null)
        {
            i_subDialogWriter = new StringWriter();
        }
        // From here until the writer is restored, every renderer, including
        // processPanelDefinition, writes into the buffer instead of the page.
        PrintWriter originalWriter = i_writer;
        // The new PrintWriter wraps the same buffer, so a sub-dialog reached from inside this one
        // is written into the same buffer at the point where it is drawn.
        i_writer = new PrintWriter(i_subDialogWriter);
        i_writer.println("<div id='" + subDialogId + "' class='spdSubDialogFrame'>");
        i_writer.println("<div class='spdSubDialogTitle'>");
        String frameTitle = subDialog.getDialogTitle();
        // A missing or empty title becomes a non-breaking space so the title bar keeps its height.
        if (frameTitle == null || frameTitle.length() == 0)
            // Output a non-breaking space to avoid zero-size formatting.
            frameTitle = "&nbsp;";
        i_writer.println(frameTitle);
        i_writer.println("</div>");
        i_writer.println("<div class='spdSubDialogContent'>");
        // Draw the sub-dialog panel.
        processPanelDefinition(subDialog.getCurrentPanel());
        // Draw the buttons at the bottom of the dialog.
        i_writer.println("<div class='spdFormButtons'>");
        // Close button
        String closeLabel = i_i18n.get("spd/closeButton");
        // Close uses the same id pair as the button that opened the dialog.
        formattedPrint("    <button type='button' class='spdFormButton' " +
                "onclick='onSpdSubDialogClose({0})'>{1}</button>",
                clickParms, closeLabel);
        // Help button.
        // TODO: provide a renderer-dependent mechanism for rendering links into the correct context.
        String helpId = SPDContents.pathToPartId(subDialog.getHelpFileName());
        // Help appears only with a download generator and a non-empty help part id.
        if (i_downloadGenerator != null && helpId != null && helpId.length() > 0)
        {
            String helpURL = i_downloadGenerator.generateDownloadURL(helpId, "text/html;charset=UTF-8");
            // TODO: screen the helpURL string before embedding it in a javascript argument.
            String buttonText = i_i18n.get("spd/helpButton");
            i_writer.println(
                    "    <button class='spdFormButton' type='button' " +
                    "onclick='onSpdHelp(\"" + helpURL + "\")'>" + buttonText + "</button> ");
        }
        i_writer.println("</div>");
        // Close the content section of the sub-dialog.
        i_writer.println("</div>");
        // Close the top level of the sub-dialog
        i_writer.println("</div>");
        // Flushing before the swap back makes sure everything written through this PrintWriter has
        // reached the buffer.
        i_writer.flush();
        // Restore the original writer.
        i_writer = originalWriter;
    } // end processSubDialog

    /**
     * Only open-file browsing is rendered; directory browsers and save dialogs are replaced by an
     * HTML comment and a logged warning.
     */
    private void processFileBrowser(FileSystemBrowserDefinition panelElement) // processFileBrowser
    {
        if (panelElement.isDirectoryBrowser())
        {
            i_writer.println("<!-- Browsing directories is not supported. Element ignored. -->");
            c_Logger.warn("Browsing directories is not supported. Element ignored.");
            return;
        }
        if (!panelElement.isOpenDialog())
        {
            i_writer.println("<!-- Browsing for save is not supported. Element ignored. -->");
            c_Logger.warn("Browsing for save is not supported. Element ignored.");
            return;
        }
        String id = getHTMLId(panelElement);
        String title = getHTMLLabel(panelElement);
        String tip = getHTMLToolTip(panelElement);
        String accessKey = getHTMLAccessKey(panelElement);
        // Construct the validation attributes.
        String validateAttr = getIsRequiredAttribute(panelElement);
        // Generate the UI.
        formattedPrint(
                "<div class='spdControl'>\n" +
                        "  <div>\n" +
                        "    <label class='spdControlLabel' id='{0}_label' for='{0}' {1} {5}>{2}</label>\n" +
                        "  </div>\n" +
                        "  <div>\n" +
                        "    <input class='spdBrowse' id='{0}' name='{0}' type='file' {1} {3} {4} {5}/>\n" +
                        "  </div>\n" +
                        "</div>",
                id, tip, title, accessKey, validateAttr, i_disabledAttribute);
    } // end processFileBrowser

    /**
     * Collects the variables posted for target lists placed directly on the current panel, keyed
     * by name; targets nested in groups or on other panels are not examined.
     */
    private HashMap<String, VariableListItem> getUsedVariables() // getUsedVariables
    {
        HashMap<String, VariableListItem> usedVariables = new HashMap<String, VariableListItem>();
        PanelDefinition panel = i_spdContents.getDialogDefinition().getCurrentPanel();
        for (int i = 0; i < panel.getElementCount(); i++)
        {
            PanelElementDefinition item = panel.getPanelElement(i);
            if (item instanceof TargetListDefinition)
            {
                VariableFilter filter = new VariableFilter((TargetListDefinition) item);
                // Each target's own filter applies, so a posted name that fails it is not counted
                // as used.
                ArrayList<VariableListItem> varItems = findDefaultVariables((TargetListDefinition) item, filter);
                for (int j = 0; j < varItems.size(); j++)
                    usedVariables.put((varItems.get(j)).getName(), varItems.get(j));
            }
        }
        // return the result.
        return usedVariables;
    } // end getUsedVariables()

    /**
     * Only a String[] request value is read; names not found in the variable list or rejected by
     * the filter are dropped, and the rest keep their posted order. Reads i_variableList, so
     * initializeVariableList must have run first.
     */
    private ArrayList<VariableListItem> findDefaultVariables( // findDefaultVariables
            TargetListDefinition targetList,
            VariableFilter filter)
    {
        // Any default variables?
        ArrayList<VariableListItem> varItems = new ArrayList<VariableListItem>();
        Object varValue = i_parameters.get(targetList.getControlId());
        if (varValue != null &&
                varValue instanceof String[])
        {
            String varNames[] = (String[]) varValue;
            for (int i = 0; i < varNames.length; i++)
            {
                VariableListItem varItem = i_variableList.findVariable(varNames[i]);
                if (varItem != null && filter.matches(varItem))
                    varItems.add(varItem);
            }
        }
        return varItems;
    } // end findDefaultVariables

    /**
     * Doubles every single quote in the pattern, because MessageFormat treats a single quote as a
     * quoting character. Example: <div id='{0}'> becomes <div id=''{0}''>, which formats with "x"
     * to <div id='x'>. Arguments are not affected, and numeric arguments get MessageFormat's
     * number formatting for the default locale.
     */
    private void formattedPrint(String pattern, Object... arguments) // formattedPrint
    {
        pattern = c_quotePattern.matcher(pattern).replaceAll("''");
        String value = MessageFormat.format(pattern, arguments);
        printMultiLine(value);
    } // end formattedPrint

    /**
     * Prints each newline-separated piece with println, so the output uses the platform line
     * separator. The text after the last newline is always printed, even when empty. Example:
     * "a\nb" prints two lines and "a\n" prints "a" and an empty line.
     */
    private void printMultiLine(String value) // printMultiLine
    {
        int oldPos = 0;
        int pos;
        while ((pos = value.indexOf('\n', oldPos)) >= 0)
        {
            i_writer.println(value.substring(oldPos, pos));
            pos++;
            oldPos = pos;
        }
        // print the rest of the value
        i_writer.println(value.substring(oldPos));
    } // end printMultiLine

    /**
     * Appends the localized measurement level in parentheses. Example: display text Age and a
     * level named L give "Age (" plus the text for key spd/measurementLevel_L plus ")".
     */
    private String buildVariableDisplayText(VariableListItem item) // buildVariableDisplayText
    {
        String displayText = item.getDisplayText(i_displayOption);
        if (item.getLevel() != null)
        {
            // Add the menasurement type to the display.
            String levelText = i_i18n.get("spd/measurementLevel_" + item.getLevel().toString());
            displayText += " (" + levelText + ")";
        }
        return displayText;
    } // end buildVariableDisplayText

    /**
     * Returns the first element of a non-empty String[] or the String itself; a missing value, an
     * empty array or any other type gives null.
     */
    private String getParameterValue(String parmName) // getParameterValue
    {
        String value = null;
        Object varValue = i_parameters.get(parmName);
        if (varValue != null &&
                varValue instanceof String[] &&
                ((String[]) varValue).length > 0)
            value = ((String[]) varValue)[0];
        else if (varValue != null && varValue instanceof String)
            value = (String) varValue;
        return value;
    } // getParameterValue

    private String getHTMLId(PanelElementDefinition panelElement) // getHTMLId
    {
        return getHTMLId(panelElement.getControlId());
    } // end getHTMLId

    private String getHTMLId(String rawId) // getHTMLId
    {
        // Control ids are escaped because they are written into quoted attributes such as id, name
        // and for.
        return HTMLUtil.escapeHTMLAttribute(rawId); // must be escaped attribute
    } // end getHTMLId

    /**
     * Escapes the title, underlines the first occurrence of the mnemonic in it, and turns
     * backslash-n sequences into line breaks. Example: title Save with mnemonic code point 'A'
     * gives S<u>a</u>ve, because the search runs on the upper-cased title.
     */
    private String getHTMLLabel(PanelElementDefinition panelElement) // getHTMLLabel
    {
        // Get the title for the control.
        String title = panelElement.getTitle();
        title = HTMLUtil.escapeHTMLText(title);
        // Add underlining for the mnemonic, if any.
        if (panelElement.getMnemonicKey() != null)
        {
            // The mnemonic is compared as a code point against the upper-cased escaped title, and
            // the found index is then applied to the escaped title.
            int charPos = title.toUpperCase().indexOf(panelElement.getMnemonicKey().intValue());
            // TODO: this won't work for surrogates
            if (charPos >= 0)
            {
                // If the label has the mnemonic already, underline it. Otherwise do nothing.
                title = title.substring(0, charPos) + "<u>" + title.substring(charPos, charPos + 1) + "</u>" +
                        title.substring(charPos + 1);
            }
        }
        // Convert newlines to HTML.
        title = c_newlinePattern.matcher(title).replaceAll("<br />");
        return title;
    } // end getHTMLLabel

    private String getHTMLAccessKey(PanelElementDefinition panelElement) // getHTMLAccessKey
    {
        // Get the control access key.
        if (panelElement.getMnemonicKey() == null)
            return "";
        // Character.toChars turns the mnemonic code point into one or two chars, so a
        // supplementary character still forms a complete access key string.
        char[] keyChars = Character.toChars(panelElement.getMnemonicKey().intValue());
        String keyStr = new String(keyChars);
        // Well-formed control tool-tips have key access info. Provide it if available.
        return "accessKey='" + keyStr + "'";
    } // end getHTMLAccessKey

    private String getHTMLToolTip(PanelElementDefinition panelElement) // getHTMLToolTip
    {
        String tip = panelElement.getTip();
        // A null or empty tip writes no title attribute at all instead of an empty one.
        if (tip == null ||
            tip.length() == 0)
        	// TODO: provide a default tip?
            return "";
        else
            tip = "title='" + HTMLUtil.escapeHTMLAttribute(tip) + "'";
        return tip;
    } // getHTMLToolTip

    /**
     * Returns either an empty string or isRequired='true', so callers can append it without
     * checking.
     */
    private String getIsRequiredAttribute(PanelElementDefinition panelElement) // getIsRequiredAttribute
    {
        String isRequired = "";
        if (panelElement.isRequired())
            isRequired = "isRequired='true'";
        return isRequired;
    } // end getIsRequiredAttribute

    /**
     * Joins the data type, measurement level and an MRS flag with commas, skipping absent parts.
     * Example: type T, level L and MRS give varInfo='T,L,MRS'; nothing present gives varInfo=''.
     */
    private String getVarInfoAttribute(VariableListItem item) // getVarInfoAttribute
    {
        String varInfo = "varInfo='";
        // Get the proper delimited info
        boolean needsComma = false;
        if (item.getDataType() != null)
        {
            varInfo += item.getDataType().toString();
            needsComma = true;
        }
        if (item.getLevel() != null)
        {
            if (needsComma)
                varInfo += ",";
            varInfo += item.getLevel().toString();
            needsComma = true;
        }
        if (item.isMRS())
        {
            if (needsComma)
                varInfo += ",";
            varInfo += "MRS";
        }
        varInfo += "'";
        return varInfo;
    } // getVarInfoAttribute

    /**
     * Searches the current panel first and then each panel of the dialog in order, returning the
     * first match or null.
     */
    private PanelElementDefinition findDialogElement(String controlId) // findDialogElement
    {
        PanelElementDefinition panelElement = null;
        // This will search through the currently selected dialog elements, including sub-dialogs.
        PanelDefinition panel = i_spdContents.getDialogDefinition().getCurrentPanel();
        panelElement = searchPanel(panel, controlId);
        if (panelElement == null){
        	//target element did not exist on the same panel as the list, we need to look on other panels
        	LinkedList<PanelDefinition> panels = i_spdContents.getDialogDefinition().getPanels();
        	// The current panel is searched a second time here if it is also in the panel list;
        	// this changes the cost but not the result.
        	for (PanelDefinition panelDefinition : panels) {
				panelElement = searchPanel(panelDefinition, controlId);
				if (panelElement != null)
					return panelElement;
			}
        }
        return panelElement;
    } // findDialogElement

    /**
     * Depth-first search: an element's own id is checked before descending into it when it is
     * itself a panel.
     */
    private PanelElementDefinition searchPanel(PanelDefinition panel, String controlId) // searchPanel
    {
        int count = panel.getElementCount();
        for (int i = 0; i < count; i++)
        {
            PanelElementDefinition panelElement = panel.getPanelElement(i);
            // Ids are compared with equals, so the match is exact and case-sensitive.
            if (panelElement.getControlId().equals(controlId))
                return panelElement;
            else if (panelElement instanceof PanelDefinition)
            {
                // Search the sub-panel.
                panelElement = searchPanel((PanelDefinition) panelElement, controlId);
                if (panelElement != null)
                    return panelElement;
            }
        }
        // Not found.
        return null;
    } // end searchPanel

    /**
     * Builds OPTION markup for a dynamic list from dataset metadata for the given variables.
     * Value-label sources go through getCategoryGroups and getOptionValues; custom-attribute
     * sources go through getCustomAttributeValues; any other source type gives an empty string.
     */
    public static String generateListOptions( // generateListOptions
            ArrayList<VariableListItem> variables,
            String sourceType,
            String useValues,
            String dsName,
            String tableName,
            String customAttributeName,
            HttpSession session,
            SecurityToken token,
            HashMap<String, String> defaults) throws Exception
    {
        ArrayList<CategoryType[]> categoryGroups = null;
       
		// Only the variable names are passed on; the metadata lookups match by name.
		String variableNames[] = new String[variables.size()];
		for (int i = 0; i < variables.size(); i++)
			variableNames[i] = variables.get(i).getName();
	        
		// useValues arrives as text, and only the exact string "true" selects value mode.
		if (sourceType.equals(SOURCE_TYPE_VARIABLE_VALUES))
		{
		    // Filled by getCategoryGroups in step with its result, so index i of each list refers
		    // to the same variable.
		    ArrayList<VariableMetaType> mappedVariables = new ArrayList<VariableMetaType>();
		    categoryGroups = getCategoryGroups(dsName, tableName, variableNames, session, token, mappedVariables);
		    return UIBuilder.getOptionValues(categoryGroups, 
					    useValues.equals("true"), 
					    defaults, 
					    mappedVariables);
		}
		else if (sourceType.equals(SOURCE_TYPE_CUSTOM_ATTRIBUTE_VALUES))
		{
		    return UIBuilder.getCustomAttributeValues(dsName, tableName, variableNames,
		    		                                        customAttributeName, 
		    		                                        session, token, defaults);
		}
		else
		    return "";    	
    } // end generateListOptions

    /**
     * Returns one category array per requested variable found in the chosen table's metadata, in
     * metadata order, and appends the matching variable metadata to mappedVariables at the same
     * index; getOptionValues depends on that pairing.
     */
    public static ArrayList<CategoryType[]> getCategoryGroups( // getCategoryGroups
            String dsName,
            String tableName,
            String variables[],
            HttpSession session,
            SecurityToken token,
            ArrayList<VariableMetaType> mappedVariables) throws Exception
    {
        // Get the categories for the requested variables.
        ArrayList<CategoryType[]> result = new ArrayList<CategoryType[]>();
        // Build a hash table of requested variables.
        HashMap<String, String> variableHash = new HashMap<String, String>(3 * variables.length / 2);
        // The map is used as a set of requested names; duplicates collapse into one entry.
        for (int i = 0; i < variables.length; i++)
            variableHash.put(variables[i], variables[i]);
        // Get the metadata for this single dataset. We need it
        // to determine variable qualifiers.
        // Ignore requests for variables that don't exist according to metadata.
        c_Logger.debug("Retrieving metadata list for " + dsName);
        QualifierMetaType[] varMeta = VariableRequester.getAllVariables(session, token, dsName);
        // Only the chosen table's metadata is read (see getTableVariables). An empty metadata result yields no options.
        if (varMeta.length > 0)
        {
            VariableMetaType[] variableMetaData = getTableVariables(varMeta, tableName);
            for (int i = 0; i < variableMetaData.length; i++)
            {
                // Retrieve the name of this variable, and escape it for matching with gathered names.
                String name = variableMetaData[i].getName();
                // Metadata names are HTML-text-escaped before the lookup, so they are compared in
                // escaped form with the requested names.
                name = HTMLUtil.escapeHTMLText(name);
                if (variableHash.get(name) != null)
                {
                    CategoryType[] categories = variableMetaData[i].getCategoriesRetrieved();
                    result.add(categories);
                    mappedVariables.add(variableMetaData[i]);
                }
            }
        }
        return result;
    } // end UIBuilder.getCategoryGroups

    /**
     * Emits an OPTION for every category of every group. In value mode the category id is the
     * value, wrapped in quotes when the paired variable's data type code is 8; in label mode the
     * quoted label is the value. An option is selected when the unescaped value is a key in
     * defaultsHash.
     */
    public static String getOptionValues( // getOptionValues
            ArrayList<CategoryType[]> categoryGroups,
            boolean useValues,
            HashMap<String, String> defaultsHash,
            ArrayList<VariableMetaType> mappedVariables)
    {
        String optionHTML = "";
        // Read in all of the category values.
        for (int i = 0; i < categoryGroups.size(); i++)
        {
            CategoryType[] categories = categoryGroups.get(i);
            for (int j = 0; j < categories.length; j++)
            {
                // Build the option items and their html.
                String id = categories[j].getId();
                String rawAttr = id;
                String attr = HTMLUtil.escapeHTMLAttribute(id);
                // mappedVariables.get(i) must be the variable whose categories are group i, as
                // getCategoryGroups arranges.
                if (useValues && 
                	mappedVariables.get(i).getDataType().getType() == 8) 
                {
                    // text type values need additional quoting for correct default value column assembly
                    rawAttr = "'" + id + "'";
                    attr = HTMLUtil.escapeHTMLAttribute("'" + id + "'");
                }
               
                String rawText = categories[j].getLabel();
                String text = HTMLUtil.escapeHTMLText(rawText);
                // Label mode replaces whatever value mode chose. Example: label Male gives the
                // value 'Male', selected when defaultsHash holds 'Male'.
                if (!useValues )
                {
                    rawAttr = "'"+ rawText +"'";
                    attr = HTMLUtil.escapeHTMLAttribute("'"+ rawText +"'");
                }
                boolean selected = defaultsHash.get(rawAttr) != null;
                String itemSelected = "";
                if (selected)
                    itemSelected = "selected='true'";
                // Options are concatenated into one string with no separators.
                optionHTML += "<OPTION value='" + attr + "' " + itemSelected + " >" + text + "</OPTION>";
            }
        }
        return optionHTML;
    } // end getOptionValues

    /**
     * For each requested variable found in the chosen table's metadata, finds custom attributes
     * whose name matches customAttributeName case-insensitively and emits one OPTION per attribute
     * value, quoted as the value and escaped as the text.
     */
    public static String getCustomAttributeValues( // getCustomAttributeValues
            String dsName,
            String tableName,
            String variables[],
            String customAttributeName,
            HttpSession session,
            SecurityToken token,
            HashMap<String, String> defaultsHash) throws Exception
    {
        // Get the custom attribute values for the requested variables.
        String optionHTML = "";
        // Build a hash table of requested variables.
        HashMap<String, String> variableHash = new HashMap<String, String>(3 * variables.length / 2);
        for (int i = 0; i < variables.length; i++)
            variableHash.put(variables[i], variables[i]);
        // Get the metadata for this single dataset. We need it
        // to determine variable qualifiers.
        // Ignore requests for variables that don't exist according to metadata.
        c_Logger.debug("Retrieving variables for " + dsName);
        QualifierMetaType[] varMeta = VariableRequester.getAllVariables(session, token, dsName);
        if (varMeta.length > 0)
        {
            VariableMetaType[] variableMetaData = getTableVariables(varMeta, tableName);
            for (int i = 0; i < variableMetaData.length; i++)
            {
                // Retrieve the name of this variable, and escape it for matching with gathered names.
                String name = variableMetaData[i].getName();
                name = HTMLUtil.escapeHTMLText(name);
                // Names are compared in escaped form, as in getCategoryGroups.
                if (variableHash.containsKey(name))
                {
                    Iterator it = variableMetaData[i].iterateCustomAttributesSetInfo();
                    while (it.hasNext())
                    {
                        CustomAttributesType customAttributesType = (CustomAttributesType) it.next();
                        if (customAttributesType.getName().toLowerCase().equals(
                                customAttributeName.toLowerCase()))
                        {
                            String[] values = null;
                            values = customAttributesType.getValues();
                            // Read in all of the qualifier values.
                            for (int j = 0; j < values.length; j++)
                            {
                                String text = values[j];
                                String displayText = HTMLUtil.escapeHTMLText(text);
                                String displayValue = HTMLUtil.escapeHTMLAttribute("'" + text + "'");
                                // Selection tests the quoted, unescaped value. Example: value
                                // North is selected when defaultsHash holds 'North'. Variables
                                // sharing a value produce one option each.
                                boolean selected = defaultsHash.get("'" + text + "'") != null;
                                String itemSelected = "";
                                if (selected)
                                    itemSelected = "selected='true'";
                                optionHTML += "<OPTION value='" + displayValue + "' "
                                        + itemSelected + ">" + displayText + "</OPTION>";
                            }
                        }
                    }
                }
            }
        }
        return optionHTML;
    } // end getCustomAttributeValues

    // The variables of the named table, picked as VariableRequester.getVariableList picks it; with
    // no table named, those of the first table.
    private static VariableMetaType[] getTableVariables(QualifierMetaType[] varMeta, String tableName)
    {
        // Returns the first table whose name equals tableName ignoring case, or the first table
        // when tableName is null or empty; a table with a null name also matches. Example: tables
        // T1 and T2 with tableName "t2" give T2's variables. No match gives an empty array.
        for (QualifierMetaType table : varMeta)
            if (tableName == null || tableName.length() == 0 || table.getName() == null || tableName.equalsIgnoreCase(table.getName()))
                return table.getVariableMetaData();
        return new VariableMetaType[0];
    }

    /**
     * Returns an empty SELECT whose attributes echo the request parameters with plain names, each
     * value HTML-escaped. A parameter with several values repeats the attribute once per value.
     */
    public static String getEmptyList( // getEmptyList
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        Enumeration e = request.getParameterNames();
        String attrs = "";
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            // Parameters whose names fail isPlainAttributeName are dropped before anything is
            // written.
            if (!isPlainAttributeName(name))
                continue;
            String[] values = null;
            if ((values = request.getParameterValues(name)) != null)
                for (int i = 0; i < values.length; i++)
                    attrs += name + "='" + HTMLUtil.escapeHTMLAttribute(values[i]) + "' ";
        }
        String optionHTML = "";
        optionHTML += "<OPTION value='first' selected='true'>test</OPTION>";
        String selectHTML = "<SELECT " + attrs + ">" + "</SELECT>";
        return selectHTML;
    } // end getEmptyList

    /**
     * Accepts names matching the attribute pattern that do not start with "on" in any letter case.
     * Example: source_type passes, while onclick, ONload and 1abc are rejected.
     */
    private static boolean isPlainAttributeName(String name) // isPlainAttributeName
    {
        // Only well-formed attribute names that are not event handlers are echoed.
        return name != null
                && c_attributeNamePattern.matcher(name).matches()
                && !name.toLowerCase().startsWith("on");
    } // end isPlainAttributeName

    /**
     * Callback that turns a part id and a content type into a URL; the help button's click handler
     * opens that URL.
     */
    public interface DownloadURLGenerator
    {
        public String generateDownloadURL(
                String fileId,
                String contentType);
    }
}
