/*
 * Renders the HTML page for a smart dialog request, choosing between a dataset selection page and
 * the prompt form. processSpdRequest first stores any posted dataset selection and any sort or
 * display preference. It then shows the selection page only when the dialog definition or one of
 * its panels has a source list and either no dataset is active or the request flags a dataset
 * change; otherwise it builds the prompt form through UIBuilder. Every render method writes to the
 * shared i_writer field. The selection form posts back with a flag that makes
 * processSessionDatasetChange store the chosen URI and table on the next request, while file
 * navigation state lives in the session attribute fileNavInfo.
 */
package com.qualara.peb.spd.actions;

import com.qualara.configsys.Configuration;
import com.qualara.peb.spd.beans.FileNavInfo;
import com.qualara.peb.spd.beans.FileNavItem;
import com.qualara.peb.spd.engine.UIBuilder;
import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.peb.spd.util.UserPrefUtil;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.uitools.ui_builder.definition.DialogDefinition;
import com.qualara.uitools.ui_builder.definition.PanelDefinition;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Description:  Dialog Builder(SPD) Action class to render Processor Smart Dialog UI
 * DataSet selection by users and UI pane builder through the UIBuilder
 *
 * package com.qualara.peb.spd.engine
 * class UIBuilder
 *
 */
public class ProcessUIAction extends SpdActionBase
{
    /**
     * Name of the query flag the dataset selection form appends to its action URL;
     * processSessionDatasetChange stores a selection only when a request carries it, whatever its
     * value.
     */
    private static final String DATASET_SELECTION_PARM = "SaveDatasetSelection";
    private static Logger c_logger = Logger.getLogger(ProcessUIAction.class);

    private static String DEFAULT_SEARCH_STRING = "('$$search/mimetype'='application/x-vnd.spss-data-provider' or '$$search/mimetype'='application/x-vnd.spss-statistics-data' or '$$search/mimetype'='application/x-vnd.spss-spss-data')";

    /**
     * Writer for the response page, used by every render method; it is null until
     * processSpdRequest or setWriter assigns it, so no render method may run before one of them.
     */
    PrintWriter i_writer = null;

    /**
     * Constructor
     */
    public ProcessUIAction()
    {
        super();
    }

    /**
     * Steps run in a fixed order: posted dataset and preference changes are stored before the
     * active dataset is read and the page type is chosen.
     */
    @Override
	protected void processSpdRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The content type with its charset is set before getWriter is called, so the servlet
        // writer encodes the page as UTF-8, matching the meta tag the page heads declare.
        response.setContentType("text/html;charset=UTF-8");
        i_writer = response.getWriter();
        String containingAppContext = getSessionAttribute("containingApplicationContext");
        // Both prefixes end in a file= query, so a file name is appended directly, as in
        // pebImagePrefix + "ds_header_bg.gif".
        String pebImagePrefix = containingAppContext + "/image2?file=";
        String pebCssPrefix = containingAppContext + "/css2?file=";

        // Process any data source change.
        processSessionDatasetChange();

        // Process changes to dataset preferences.
        boolean isPreferenceChange = processPreferenceChange();

        // Read after any posted selection has been written to the session attributes above.
        String datasetUri = getActiveDataSet();
        boolean isDSChange = Boolean.parseBoolean(request.getParameter("isDataSetChange"));
        boolean hasSourceList = doesDialogDefinitionHaveSourceList();
        // Example: with a source list, no active dataset and isDataSetChange absent (parsed as
        // false), the selection page is shown; once a dataset is active and the flag is false, the
        // prompt form is shown. A dialog with no source list in its definition or any panel always
        // gets the prompt form.
        if(hasSourceList && (datasetUri == null || isDSChange))
        {
            // The UI builder must be invoked to process dialog definitions with user input sources.
            // If a data selection has been made or changed, it also has to be invoked.
            if(isDSChange)
                storePromptsInSession();

            request.getSession().setAttribute("isDataSetChange", "true");
            generateDatasetUI(request, pebImagePrefix, pebCssPrefix);
        }
        else
        {
            // All other action is conducted by the UI builder classes.
            Map<String, Object> promptDefaults = isPreferenceChange ? getParameterMap() : getPromptsFromSession();
            generateSpdOutput(request.getContextPath(), pebImagePrefix, pebCssPrefix, promptDefaults, hasSourceList);
        }

    }

    //
    // Process any change to the value of a preference for sort order.
    //
    private boolean processPreferenceChange()
    {
        // Two separate ifs rather than a short-circuit or, so a request carrying both changes
        // saves both preferences.
        boolean returnVal = false;
        if(setPreference(getRequestParameter("preferenceChange_sortVariable"), "spd/sortVariable"))
            returnVal = true;
        if(setPreference(getRequestParameter("preferenceChange_displayVariable"), "spd/displayVariable"))
            returnVal = true;
        return returnVal;
    }

    //
    // Sets a user preference to the specified value, if the value is not null. Returns true if a change is being  made
    //
    private boolean setPreference(String value, String prefName)
    {
        // A null or empty value means no change was requested. Any other value counts as a change
        // and returns true even when saving it throws, since the error is only logged.
        if(value != null && !"".equals(value))
        {
            try
            {
                UserPrefUtil.setValue(prefName, value, getSecurityToken());
            }
            catch (Throwable e)
            {
                c_logger.error("Error setting user preferences.", e);
            }
            return true;
        }
        return false;
    }

    private String getPreference(String prefName)
    {
        // Any failure yields null, which updateFileNavigationInfo treats the same as an unset
        // preference.
        try
        {
        	return UserPrefUtil.getValue(prefName, getSecurityToken());
        }
        catch (Throwable e)
        {
        	c_logger.error("Error setting user preferences.", e);
        	return null;
        }
    }

    /**
     * Lets a caller render into its own writer; processSpdRequest replaces it with the response
     * writer on each request.
     */
    public void setWriter(PrintWriter writer)
    {
        this.i_writer = writer;
    }
    //
    // Process the requested change to the active dataset.
    //
    private void processSessionDatasetChange()
    {
        // Only presence is tested, so SaveDatasetSelection=false also stores a selection. The URI
        // and table go under keys ending in the same suffix, and a missing parameter stores null.
        if (getRequestParameter(DATASET_SELECTION_PARM) != null)
        {
            String suffix = getDatasetKeySuffix();
            String dataSetURI = getRequestParameter("activeDataSetURI");
            setSessionAttribute("dataset.uri" + suffix, dataSetURI);

            String dpdTable = getRequestParameter("activeDataSetTable");
            setSessionAttribute("dataset.table" + suffix, dpdTable);

            // A non-empty table marks the dataset as a data provider. For example,
            // activeDataSetTable=Orders caches the data-provider mimetype for the URI, while an
            // empty or missing table caches the statistics-data mimetype.
            String mimetype = dpdTable != null && dpdTable.length() > 0 ? "application/x-vnd.spss-data-provider" :
                                        "application/x-vnd.spss-statistics-data";
            getContentResolver().cacheMimetype(dataSetURI, mimetype);
        }
    }

    //
    // Select a data set and table (if appropriate) from the repository or file server.
    //
    private void generateDatasetUI(HttpServletRequest request, String pebImagePrefix, String pebCssPrefix) throws Exception
    {
        // Begin rendering HTML
        String title = getSpdData().getDialogDefinition().getDialogTitle();

        // Uses the request's own context path for the page's stylesheets and scripts rather than a
        // passed-in one.
        renderDatasetUIHTMLStart(getRequest().getContextPath(), pebCssPrefix, title);
        i_writer.println("<div class=\"spdDataSetPane\">");

        String selectObjectLabel = getTranslation("spd/dataSet/SelectDS");
        renderFancyBorderStart(selectObjectLabel, pebImagePrefix);
        renderPEXHelpScript("pex_help/idh_peb_webapp_datasource.htm");

        // The action URL carries the selection flag, so on the next request
        // processSessionDatasetChange saves the URI and table posted from the two hidden inputs
        // written below.
        i_writer.println("<form id='mainForm' name='mainForm' method='POST' action='?"
                + "actionName" + "=" + "LaunchAction" + "&"
                + DATASET_SELECTION_PARM + "=true'>");

        i_writer.println("<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");

        boolean useRepositoryTab = Configuration.getBooleanPropertyValue("customDialog.repository.use");
        boolean useFileServerTab = Configuration.getBooleanPropertyValue("customDialog.file.server.use");
        // The tabs row is written only when both the repository and the file server are enabled;
        // with a single source only the body frame is written.
        if (useRepositoryTab && useFileServerTab)
        {
            // Render the placeholder for the tabs frame.
            i_writer.println("<tr id=\"tabsRow\" valign=\"top\" style=\"display:none;\">");
            i_writer.println("<td nowrap>");
            i_writer.println("<iframe id=\"tabsFrame\" class=\"tabPerimeter\" name=\"tabsFrame\" src=\"\" scrolling=\"no\" width=\"100%\" " +
                             "height=\"29px\" frameborder=\"0\"></iframe>");
            i_writer.println("</td>");
            i_writer.println("</tr>");
        }

        // Render the placeholder for the body frame.
        i_writer.println("<tr valign=\"top\" height=\"100%\" width=\"100%\">");
        i_writer.println("<td nowrap height=\"100%\" width=\"100%\">");
        i_writer.println("<iframe id=\"bodyFrame\" name=\"bodyFrame\" src=\"\" width=\"100%\" height=\"50px\" " +
                         "scrolling=\"no\" frameborder=\"0\"></iframe>");
        i_writer.println("</td>");
        i_writer.println("</tr>");
        i_writer.println("</table>");

        // Buttons, hidden fields and the navigation fields from updateFileNavigationInfo are
        // written inside the form so they are posted with it.
        renderDataSetFormButtons();
        renderSpecificHiddenField("uriLocation", this.getSpdLocation());
        // Both inputs start empty; whatever the page places in them is posted as activeDataSetURI
        // and activeDataSetTable.
        i_writer.println("<input id='dataSetID' type='hidden' name='activeDataSetURI' value='' />");
        i_writer.println("<input id='datasetTableID' type='hidden' name='activeDataSetTable' value='' />");
        updateFileNavigationInfo();
        i_writer.println("</form>");

        // Closes the border opened above; the two calls must stay paired, since
        // renderFancyBorderStart leaves its table cells open.
        renderFancyBorderEnd(pebImagePrefix);
        i_writer.println("</div>");
        renderHTMLClose();

    }

    /*
     * Update the file navigation information contained in a FileNavInfo object that is being stored in the user's browser
     * session.  This ensures that the object is present and is up-to-date.
     */
    private void updateFileNavigationInfo() throws Exception
    {
        // Sources are tried in order: a navigation history saved as a user preference, then the
        // session attribute, then a newly built object; the first non-null one is used.
        FileNavInfo fileNavInfo = null;

        // If user preferences have a stored navigation history for use in link navigation, use its information.
        String navPathPref = getPreference("spd/navigationHistory");
        if (navPathPref != null && navPathPref.length() > 0)
        {
        	try
        	{
        	    // A preference that fails to parse is dropped, and the session copy is tried
        	    // instead.
        	    fileNavInfo = FileNavInfo.buildFileNavInfo(navPathPref);
        	}
        	catch (Exception e)
        	{
        		// Possibly the user preference contains a bad value, then we ignore it.
        		fileNavInfo = null;
        	}
        }
        if(fileNavInfo == null)
        {
            fileNavInfo = (FileNavInfo)(getRequest().getSession().getAttribute("fileNavInfo"));
        }

        String fileServerLocation = Configuration.getPropertyValue("customDialog.file.server.location");
        String fileServerName = Configuration.getPropertyValue("customDialog.file.server.name");
        // An unset or empty configured name falls back to the translated default label.
        if (fileServerName == null || fileServerName.length() == 0)
        	fileServerName = getTranslation("spd/dataSet/FileServer");

		// Initialize a file navigation structure if it is not previously created. This ensures the configured default
		// values will be used to set up the default navigation UI
		// the first time user gets into the file selection dialog.
		String defaultFileServerPath = "";
		// With no configured location the root path stays an empty string, which the first saved
		// item's URI is compared against below.
		if (fileServerLocation != null && fileServerLocation.length() > 0)
			defaultFileServerPath = FileNavInfo.convertFilepathToURI(fileServerLocation);

        if(fileNavInfo != null)
        {
            List<FileNavItem> items = fileNavInfo.getFileServerNavItems();
            if(items.size() > 0)
            {
                FileNavItem item = items.get(0);
                // The saved list is rebuilt when its first item no longer matches the
                // configuration. Example: if the configured location or server name changes, the
                // first item's URI or label differs, so the list is reset from the configured root
                // and its last item becomes the last visited one. An empty saved list is left
                // unchanged.
                if(!(item.getURI().equals(defaultFileServerPath) && item.getLabel().equals(fileServerName)))
                {
                    fileNavInfo.setFileServerNavItems(null);
                    fileNavInfo.updateFileServerNavItem(defaultFileServerPath, fileServerName);
                    items = fileNavInfo.getFileServerNavItems();
                    fileNavInfo.setLastFileServerNavItem(items.get(items.size() - 1));
                }
            }
        }

        // If previous info (from a user preference or from the user's session) cannot be found, create
        // a new navInfo object.
        if(fileNavInfo == null)
        {
            fileNavInfo = new FileNavInfo();

            // A new object gets a file server list built from the configured root and a repository
            // list from getDefaultRepositoryNavItems; the latter always holds at least the root
            // item, so size() - 1 is a valid index there.
            fileNavInfo.updateFileServerNavItem(defaultFileServerPath, fileServerName);
            List<FileNavItem> items =   fileNavInfo.getFileServerNavItems();
            fileNavInfo.setLastFileServerNavItem(items.get(items.size() - 1));

            items =  getDefaultRepositoryNavItems();
            fileNavInfo.setRepositoryNavItems(items);
            fileNavInfo.setLastRepositoryNavItem(items.get(items.size() - 1));

            boolean useRepositoryTab = Configuration.getBooleanPropertyValue("customDialog.repository.use");
            // Default tab for a new object: file server when the repository tab is disabled,
            // repository otherwise.
            if (!useRepositoryTab)
            {
                // If the repository tab is not defined to show, just change the lastVisitTab value to fileServer.
                fileNavInfo.setLastVisitedTab(FileNavInfo.FILESERVER_TAB);
            }
            else
                fileNavInfo.setLastVisitedTab(FileNavInfo.REPOSITORY_TAB);
        }

        if(fileNavInfo != null)
        {
            // Save the file navigation info in the new or revised state.
            getRequest().getSession().setAttribute("fileNavInfo", fileNavInfo);
            // Configuration overrides the saved tab when exactly one source is enabled. Example: a
            // history saved on the repository tab, after the repository is turned off and the file
            // server left on, opens on the file server tab. With both or neither enabled, the
            // saved or default tab stands.
            boolean useRepositoryTab = Configuration.getBooleanPropertyValue("customDialog.repository.use");
            boolean useFileServerTab = Configuration.getBooleanPropertyValue("customDialog.file.server.use");
            if (useRepositoryTab && !useFileServerTab)
                fileNavInfo.setLastVisitedTab(FileNavInfo.REPOSITORY_TAB);
            else if (!useRepositoryTab && useFileServerTab)
                fileNavInfo.setLastVisitedTab(FileNavInfo.FILESERVER_TAB);
            // The tab index and server name go out as hidden fields inside the enclosing form.
            renderSpecificHiddenField("lastVisitedTab", (Integer.toString(fileNavInfo.getLastVisitedTab())));
            renderSpecificHiddenField("fileServerTabName", fileServerName);
        }
    }
    /*
     * Get the default repository navigation items: the repository root followed by each folder
     * on the path of the .spd definition file.
     */
    private List<FileNavItem> getDefaultRepositoryNavItems() throws Exception
    {
        // The root item always comes first, with a translated label and a fixed id URI.
        List<FileNavItem> navItems = new ArrayList<FileNavItem>();
        FileNavItem repNavItem = new FileNavItem();
        repNavItem.setLabel(getTranslation("spd/dataSet/Repository"));
        repNavItem.setURI("spsscr:///?id=" + "0000000000000000000000000000000000ca");

        navItems.add(repNavItem);

        // Get default work folder path from the specified .spd definition file.
        URI uri = new URI(this.getSpdLocation());
        Resource resource = getContentResolver().getResource(uri);
        ResourcePath resourcePath = resource.getResourcePath();
        String resoursePath = resourcePath.getValue();

        // The loop bound skips the last segment, the definition's own name, and the length test
        // skips the empty segment before a leading slash.
        String[] labels = resoursePath.split("/");
        String path = "";
        for(int i = 0; i < labels.length - 1; i++)
        {
            if(labels[i].length() > 0)
            {
                String encodeStr = URLEncoder.encode(labels[i],"UTF-8");
                if (encodeStr != null && encodeStr.length() > 0)
                {
                    // URLEncoder turns a space into '+', which is not a space in a URI path. For
                    // example, "My Data" becomes "My+Data" and then "My%20Data". Folders are joined
                    // with '/', so /A/B/x.spd gives spsscr:///A, then spsscr:///A/B.
                    path += (path.length() > 0 ? "/" : "") + encodeStr.replace("+", "%20");
                    URI uriPath = new URI("spsscr:///" + path);
                    Resource folder = getContentResolver().getResource(uriPath);
                    // A folder that cannot be resolved adds no item, but its name stays in the
                    // path, so deeper folders are still looked up beneath it.
                    if(folder != null)
                    {
                        repNavItem = new FileNavItem();
                        repNavItem.setLabel(labels[i]);
                        repNavItem.setURI("spsscr:///?id=" + folder.getResourceID().getValue());
                        navItems.add(repNavItem);
                    }
                }
            }
        }
        return navItems;
    }
    private String attachMimeTypesToQuery(String query)
    {
        if (query == null)
            return DEFAULT_SEARCH_STRING;

        return new StringBuilder().append("(").append(query).append(")").
                                   append(" and ").append(DEFAULT_SEARCH_STRING).toString();
    }

    private void renderDataSetFormButtons() throws IOException
    {
        i_writer.println("  <div class='spdFormButtons'>");
        String buttonText = getTranslation("spd/openButton");
        i_writer.println("    <button id='datasetSearchOpenButton' class='spdFormButton standardbutton' " +
              "type='button' onclick='onSpdDataSetSubmit(this)' disabled='true' >" + buttonText + "</button> ");

        buttonText = getTranslation("spd/cancelButton");
        i_writer.println("    <button class='spdFormButton standardbutton' type='button' onclick='onSpdCancel(this)'>"
                + buttonText + "</button> ");
        renderHelpButton();

        i_writer.println("  </div>");
    }

    private boolean doesDialogDefinitionHaveSourceList()
    {
        boolean result = false;
        // The dialog itself is checked first; once result is true, the || stops
        // panel.hasSourceList from being called for the remaining panels.
        DialogDefinition dialogDefinition = getSpdData().getDialogDefinition();
        result = dialogDefinition.hasSourceList();

        LinkedList<PanelDefinition> panels = dialogDefinition.getPanels();
        for(PanelDefinition panel : panels)
            result = result || panel.hasSourceList();

        return result;
    }


    /**
     * Assuming the spd definition is fully populated, generate all of the HTML
     * output, including the UI and the form buttons.
     *
     * @throws Exception
     */
    public void generateSpdOutput(String spdContext, String pebImagePrefix, String pebCssPrefix,
            Map<String, Object> promptDefaults, boolean hasSourceList)
                                                                      throws Exception
    {
        // Begin rendering HTML
        String title = getSpdData().getDialogDefinition().getDialogTitle();

        // The page head and border both use the dialog title.
        renderHTMLStart(spdContext, pebCssPrefix, title);


        renderFancyBorderStart(title, pebImagePrefix);

        String activeDataset = getActiveDataSet();

        // The dataset and table lines appear only for non-empty values; the dataset label and
        // table name are escaped before they reach the page.
        if (activeDataset != null && activeDataset.length() > 0)
        {
            String datasetName = getDatasetName();
            String activeDatasetLabel = getTranslation("spd/dataSet/ActiveDS") + ": "
                    + (datasetName != null ? HTMLUtil.escapeHTMLAttribute(datasetName) : null);
            i_writer.println("<div id='activeDatasetmsg' class='spdStatic' >" + activeDatasetLabel + "</div>");
        }

        String activeTable = getActiveTableName();
        if (activeTable != null && activeTable.length() > 0)
        {
            String activeTableLabel = getTranslation("spd/dataSet/SelectedTable") + ": "
                    + HTMLUtil.escapeHTMLAttribute(activeTable);
            i_writer.println("<div id='activeTablemsg' class='spdStatic' >" + activeTableLabel + "</div>");
        }

        // Later puts override earlier ones: defaults, then request parameters, then the
        // definition's properties, then the active dataset and table. Example: a prompt x with
        // default 1 and x=2 in the request gives 2, and a definition property x=3 would win over
        // both.
        HashMap<String, Object> allParams = new HashMap<String, Object>(promptDefaults);
        if (getRequest() != null)
            allParams.putAll(getParameterMap());

        // Unchecked raw cast: the properties are copied into a String-to-String map without
        // checking entry types.
        HashMap<String, String> spdProperties = new HashMap<String,String>((Map) getSpdData().getProperties());
        allParams.putAll(spdProperties);
        allParams.put("dataset.uri", activeDataset);
        allParams.put("dataset.table", activeTable);
        HttpSession session = getRequest() != null ? getRequest().getSession() : null;
        // UIBuilder writes into the same writer, so its output lands where each call is made:
        // translatables before the form, prompts inside it.
        UIBuilder ui = new UIBuilder(i_writer, getSpdData(), allParams, spdContext,
                getI18n(), getSecurityToken(), session, this);
        ui.renderJSTranslatables();
        renderPEXHelpScript("pex_help/idh_peb_webapp_overview.htm");

        // Render the form and hidden parameters
        String validateAttr = "";
        // The validate method name becomes an escaped form attribute only when the definition sets
        // one.
        if (getSpdProperty("validate.method") != null)
            validateAttr = "validateMethod='" + HTMLUtil.escapeHTMLAttribute(getSpdProperty("validate.method")) + "' ";

        i_writer.println("<form id='mainForm' name='mainForm' method='POST' onsubmit='return onSpdSubmit(this)' "
                + validateAttr
                + "action='?"
                + "actionName"
                + "="
                + "RunSPSSB" + "'>");

        // Render any hidden URL parameters associated with this action
        renderSpecificHiddenField("uriLocation",this.getSpdLocation());
        // The active dataset and table are repeated as hidden fields so they are posted with the
        // run request; null values write no field.
        renderSpecificHiddenField("activeDataSetURI", activeDataset);
        renderSpecificHiddenField("activeDataSetTable", activeTable);
        renderHiddenURLParameters();

        ui.writePromptUI();

        // hasSourceList decides whether the change-dataset button can appear.
        renderSPDFormButtons(hasSourceList);

        i_writer.println("</form>");
        renderFancyBorderEnd(pebImagePrefix);
        renderHTMLClose();
    }

    private String getDatasetName() throws Exception
    {
        // Builds a display label: a URI with the repository scheme tested below becomes that
        // scheme plus the resource path, and a file URI becomes a local path. Any other URI is
        // returned unchanged, and a null or empty one gives null.
        String dataURIStr = getActiveDataSet();
        if (dataURIStr != null && dataURIStr.length() > 0)
        {
            if (dataURIStr.startsWith("spsscr:"))
            {
                URI dataURI = new URI (dataURIStr);
                getContentResolver().getMimetype(dataURI);
                // The resource path replaces the id-based URI, so the label names folders rather
                // than an id.
                dataURIStr = "spsscr://" + getContentResolver().getResource(dataURI).getResourcePath().getValue();
            }
            else if (dataURIStr.startsWith("file:"))
            {
                String filename = dataURIStr;
                URI uri = new URI(dataURIStr);
                if ("file".equals(uri.getScheme()))
                {
                    filename = URLDecoder.decode (uri.getPath(), "UTF-8");
                    File file = new File(filename);
                    dataURIStr = file.getPath();
                    String fileServerName = Configuration.getPropertyValue("customDialog.file.server.name");
                    if (fileServerName == null || fileServerName.length() == 0)
                    	fileServerName = getTranslation("spd/dataSet/FileServer");

                    String fileServerLocation = Configuration.getPropertyValue("customDialog.file.server.location");

                    // Only display relative path info in the UI label.
                    if (fileServerLocation != null && dataURIStr.startsWith(fileServerLocation))
                    	dataURIStr = fileServerName + dataURIStr.substring(fileServerLocation.length());
                }
            }

            return dataURIStr;
        }
        else
        {
            return null;
        }
    }

    /**
     * Writes the head and opening body tag of the dataset selection page. It differs from
     * renderHTMLStart in the useBean line, the Main.css link under the request's context path, the
     * processDataUI.js script and a body that calls onLoad() with overflow hidden.
     */
    void renderDatasetUIHTMLStart(String spdContext, String pebCssPrefix, String titleForReport) throws IOException
    {

        i_writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        i_writer.println("<jsp:useBean id=\"fileNavInfo\" scope=\"session\" type=\"com.qualara.peb.spd.beans.FileNavInfo\" />");
        i_writer.println("<html>");

        i_writer.println("<head>");
        // render title

        if (titleForReport != null && titleForReport.length() > 0)
        {
            i_writer.println("<title>");
            i_writer.println(titleForReport);
            i_writer.println("</title>");
         }

        i_writer.println("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />");

        i_writer.println("<link rel=\"stylesheet\" href=\"" + getRequest().getContextPath() + "/css/Main.css\" " +
                      "type=\"text/css\" media=\"all\">");

        String extraInclude;

        renderStyleInclude(pebCssPrefix + "spssStyles.css");
        renderStyleInclude(pebCssPrefix + "positioningStyles.css");
        renderStyleInclude(spdContext + "/css/spdStyles.css");
        renderStyleInclude(spdContext + "/css/menubar.css");

        renderScriptInclude(spdContext + "/js/processDataUI.js");
        renderScriptInclude(spdContext + "/js/spdScript.js");
        renderScriptInclude(spdContext + "/js/spdAjax.js");
        renderScriptInclude(spdContext + "/js/menubar.js");

        i_writer.println();

        // Definition properties can add includes: a .url property must be non-empty and is used as
        // given, while a .name property only has to be non-null and is turned into a download URL
        // with the matching content type.
        extraInclude = getSpdProperty("stylesheet.url");
        if (extraInclude != null && extraInclude.length() > 0)
            renderStyleInclude(extraInclude);

        extraInclude = getSpdProperty("javascript.url");
        if (extraInclude != null && extraInclude.length() > 0)
            renderScriptInclude(extraInclude);

        extraInclude = getSpdProperty("stylesheet.name");
        if (extraInclude != null)
        {
            String url = generateDownloadURL(extraInclude, "text/css");
            renderStyleInclude(url);
        }

        extraInclude = getSpdProperty("javascript.name");
        if (extraInclude != null)
        {
            String url = generateDownloadURL(extraInclude, "text/javascript");
            renderScriptInclude(url);
        }

        i_writer.println("</head>");
        i_writer.println("<body onload=\"onLoad()\" leftmargin=\"0px\" topmargin=\"0px\" marginleft=\"0px\" " +
                "margintop=\"0px\" border=\"0\" style=\"overflow:hidden;\" >");
    }


    /**
     * Writes the doctype, head and opening body tag of the prompt form page; renderHTMLClose must
     * follow once the body is written.
     */
    void renderHTMLStart(String spdContext, String pebCssPrefix, String titleForReport) throws IOException
    {

        i_writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        i_writer.println("<html>");

        i_writer.println("<head>");
        // render title

        if (titleForReport != null && titleForReport.length() > 0)
        {
            i_writer.println("<title>");
            i_writer.println(titleForReport);
            i_writer.println("</title>");
         }

        i_writer.println("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />");

        String extraInclude;

        renderStyleInclude(pebCssPrefix + "spssStyles.css");
        renderStyleInclude(pebCssPrefix + "positioningStyles.css");
        renderStyleInclude(spdContext + "/css/spdStyles.css");
        renderStyleInclude(spdContext + "/css/menubar.css");

        renderScriptInclude(spdContext + "/js/spdScript.js");
        renderScriptInclude(spdContext + "/js/spdAjax.js");
        renderScriptInclude(spdContext + "/js/menubar.js");

        i_writer.println();

        extraInclude = getSpdProperty("stylesheet.url");
        if (extraInclude != null && extraInclude.length() > 0)
            renderStyleInclude(extraInclude);

        extraInclude = getSpdProperty("javascript.url");
        if (extraInclude != null && extraInclude.length() > 0)
            renderScriptInclude(extraInclude);

        extraInclude = getSpdProperty("stylesheet.name");
        if (extraInclude != null)
        {
            String url = generateDownloadURL(extraInclude, "text/css");
            renderStyleInclude(url);
        }

        extraInclude = getSpdProperty("javascript.name");
        if (extraInclude != null)
        {
            String url = generateDownloadURL(extraInclude, "text/javascript");
            renderScriptInclude(url);
        }

        i_writer.println("</head>");
        i_writer.println("<body>");
    }

    private void renderStyleInclude(String url)
    {
        // Escaping keeps a quote in the URL from ending the single-quoted href attribute.
        i_writer.println("<link rel='stylesheet' type='text/css' href='" + HTMLUtil.escapeHTMLAttribute(url) + "' ></link>");
    }

    private void renderScriptInclude(String url)
    {
        // Same escaping as renderStyleInclude, here for the src attribute.
        i_writer.println("<script type='text/javascript' src='" + HTMLUtil.escapeHTMLAttribute(url) + "' ></script>");
    }

    /**
     * Opens a titled box framed by border images and leaves its content cell open;
     * renderFancyBorderEnd must follow to close that cell, the inner and outer tables and their
     * rows.
     */
    private void renderFancyBorderStart(String title, String pebImagePrefix)
    {
        i_writer.println("<table width='100%'>");
          i_writer.println("<tr>");
          i_writer.println("<td class='deepbrowntext fontsize11 paddingR5L10'>");

            i_writer.println("<table class='documentlistbg' width='100%' border='0' cellspacing='0' cellpadding='0'>");
            i_writer.println("<tr>");
              i_writer.println("<td width='16'>");
              i_writer.println("<img src='" + pebImagePrefix + "ds_lt_header.gif' width='16' height='30' title=''/></td>");
              i_writer.println("<td align='left' class='blackfont fontsize14 fontweightbold' title='' background='" + pebImagePrefix
                + "ds_header_bg.gif'>");
                i_writer.println(title + " </td>");
            i_writer.println("<td>");
                i_writer.println("<img src='" + pebImagePrefix +  "ds_rt_header.gif' width='16' height='30'  title=''/></td>");
            i_writer.println("</tr>");


            i_writer.println("<tr>");
              i_writer.println("<td background='" + pebImagePrefix + "ds_lt_border.gif' title=''>");
              i_writer.println("<img src='" + pebImagePrefix + "ds_lt_border.gif' width='16' height='1'  title=''/>");
              i_writer.println("</td>");
              i_writer.println("<td class='paddingR5L10'>");
    }

    /**
     * Closes what renderFancyBorderStart opened, adding the right border cell and the bottom
     * border row before closing the inner table and the outer cell, row and table.
     */
    private void renderFancyBorderEnd(String pebImagePrefix)
    {
          i_writer.println("</td>");
          i_writer.println("<td width='16' background='" + pebImagePrefix + "ds_rt_border.gif' title=''>");
          i_writer.println("<img src='" + pebImagePrefix + "ds_rt_border.gif' width='16' height='1' title=''/>");
          i_writer.println("</td>");
        i_writer.println("</tr>");

      i_writer.println("<tr>");
        i_writer.println("<td style='font-size:4px;' background='" + pebImagePrefix
            + "ds_lt_bottom_corner.gif'  title=''>");
          i_writer.println("&nbsp;");
        i_writer.println("</td>");
        i_writer.println("<td style='font-size:4px;' background='" + pebImagePrefix + "ds_bottom_border.gif'  title=''>");
          i_writer.println("<img src='" + pebImagePrefix + "ds_bottom_border.gif' width='1' height='15'  title=''/>");
        i_writer.println("</td>");
        i_writer.println("<td style='font-size:4px;' background='" + pebImagePrefix
            + "ds_rt_bottom_corner.gif'  title=''>");
          i_writer.println("&nbsp;");
        i_writer.println("</td>");
      i_writer.println("</tr>");

      i_writer.println("</table>");

      i_writer.println("</td>");

      i_writer.println("</tr>");
      i_writer.println("</table>");
    }

    private void renderSPDFormButtons(boolean hasSourceList) throws IOException
    {
        i_writer.println("  <div id='spdNavigateButtons' class='spdFormButtons'>");

        String buttonText = getTranslation("spd/submitButton");
        i_writer.println("    <button id='spdSubmitButton' class='spdFormButton standardbutton' type='submit'>"
                + buttonText + "</button> ");

        buttonText = getTranslation("spd/cancelButton");
        i_writer.println("    <button class='spdFormButton standardbutton' type='button' onclick='onSpdCancel(this)'>"
                + buttonText + "</button> ");


        // If the user originally specified a dataset to use, don't clutter up the UI with an opportunity to change it.
        if ( (getSpdProperty("dataset.uri") == null) && hasSourceList)
        {
            buttonText = getTranslation("spd/changeDataSetButton");
            i_writer.println("    <button class='spdFormButton standardbutton' type='button' "
                    + "onclick='onSpdChangeDataSet(this)'>"
                    + buttonText + "</button> ");
        }

        renderHelpButton();
        i_writer.println("  </div>");
    }

    private void renderHelpButton()
    {
        // No help part means no help button; otherwise the button passes a download URL for that
        // part, typed as UTF-8 HTML, to onSpdHelp.
        String helpPart = this.getSpdData().getHelpPartName();
        if (helpPart != null)
        {
            String helpURL = generateDownloadURL(helpPart, "text/html;charset=UTF-8");

            String buttonText = getTranslation("spd/helpButton");
            i_writer.println("    <button class='spdFormButton standardbutton' " +
                    "type='button' onclick='onSpdHelp(\"" + helpURL
                    + "\")'>" + buttonText + "</button> ");
        }
    }

    /**
     * Ends the page begun by renderHTMLStart or renderDatasetUIHTMLStart.
     */
    void renderHTMLClose() throws IOException
    {
        i_writer.println("</body>");
        i_writer.println("</html>");
    }

    private void renderPEXHelpScript(String helpLink)
    {
        // The help link is set only when the top window defines setHelpLink, so a window without
        // it raises no script error.
        i_writer.println("<script language='javascript'>");
        i_writer.println("    if ( top.setHelpLink )");
        i_writer.println("        top.setHelpLink('" + helpLink + "');");
        i_writer.println("</script>");
    }

    /**
     * Render all of the "known" hidden URL parameters.
     */
    private void renderHiddenURLParameters()
    {
        // Each field of SpdActionBase whose name starts with SPDPROP_ supplies a request parameter
        // name through its value's toString. Such fields must be static, non-null and readable
        // from here: get(null) on an instance field, an inaccessible field or a null value throws,
        // and the failure is rethrown as IllegalArgumentException.
        Field[] fields = SpdActionBase.class.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i)
        {
            if (fields[i].getName().startsWith("SPDPROP_"))
            {
                String propertyKey = null;
                try
                {
                    propertyKey = fields[i].get(null).toString();
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Bad constant value.", e);
                }
                renderSpecificHiddenURLParameters(propertyKey);
            }
        }
        // Viewer options and three fixed names are carried over the same way; any parameter
        // missing from the request writes no field.
        for (int i = 0; i < SPDPROP_VIEWER_OPTIONS.length; ++i)
        {
            renderSpecificHiddenURLParameters(SPDPROP_VIEWER_OPTIONS[i]);
        }
        renderSpecificHiddenURLParameters("WAITSTATE");
        renderSpecificHiddenURLParameters("OUTPUTTYPE");
        renderSpecificHiddenURLParameters("fragment");
    }

    private void renderSpecificHiddenURLParameters(String parmName)
    {
        // Copies a request parameter into a hidden field of the same name, so it is posted again
        // with the form.
        String value = getRequestParameter(parmName);
        renderSpecificHiddenField(parmName, value);
    }

    private void renderSpecificHiddenField(String parmName, String value)
    {
        // A null value writes nothing, while an empty string writes a field with an empty value;
        // the parameter name serves as both id and name, and only the value is escaped.
        if (value != null)
        {
            i_writer.println(new StringBuilder().append("<input id='").append(parmName).append("' type='hidden' ")
                    .append("name='").append(parmName).append("' ").append("value='")
                    .append(HTMLUtil.escapeHTMLAttribute(value)).append("'/>").toString());
        }
    }
}
