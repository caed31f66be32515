/*
 * Renders an HTML fragment for a dataset-browse dialog that lists either catalog search results or
 * the folders and .sav files of a server directory. processSpdRequest fixes the order of work: it
 * resolves the folder URI and saves any submitted dataset choice to the session. It then renders
 * breadcrumbs from the session's FileNavInfo, stores that history as a user preference, and writes
 * the help script and hidden fields. Finally it runs a repository search for URIs starting with
 * "spsscr:" and a file-server listing otherwise. All rendering methods write through the shared
 * i_writer, so they work only after processSpdRequest has set it.
 */
package com.qualara.peb.spd.actions;

import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.peb.spd.beans.FileNavInfo;
import com.qualara.peb.spd.beans.FileNavItem;
import com.qualara.peb.spd.engine.DataSetSearch;
import com.qualara.peb.spd.engine.DataSetSearch.SearchResultObject;
import com.qualara.peb.spd.exception.SpdMessageException;
import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.peb.spd.util.UserPrefUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ProcessFileBrowseAction extends SpdActionBase {

    /**
     * Request parameter names. The mere presence of DATASET_SELECTION_PARM triggers saving the
     * dataset choice, and REPOSITORY_NAV_PANEL is matched as a substring of the callback name to
     * tell repository navigation from file-server navigation.
     */
    private static final String DATASET_SELECTION_PARM = "SaveDatasetSelection";
    private static final String DATASET_SEARCHFOLDER_PATH = "searchFolderURI";
    private static final String FOLDER_CALLBACK_FNNAME = "callbackFnName";
    private static final String REPOSITORY_NAV_PANEL = "populateRepositoryPanel";
    private static final String DATASET_SOURCE_LABEL = "sourceLabel";
    private static final String DATASET_SEARCH_LASTURI = "selectLastURI";

    /**
     * Catalog query fragment accepting any of three mime types; attachMimeTypesToQuery ANDs it
     * onto the configured criteria so results are limited to these types.
     */
    private static String DEFAULT_SEARCH_STRING = "('$$search/mimetype'='application/x-vnd.spss-data-provider' or '$$search/mimetype'='application/x-vnd.spss-statistics-data' or '$$search/mimetype'='application/x-vnd.spss-spss-data')";
    private static Logger c_logger = Logger.getLogger( ProcessFileBrowseAction.class );

    /**
     * Writer of the current response, set at the start of processSpdRequest and used by every
     * render method; as an instance field it holds per-request state.
     */
    PrintWriter i_writer = null;

    @Override
    protected void processSpdRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The content type with its charset must be set before getWriter is called for the writer
        // to encode UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        i_writer = response.getWriter();

        // resolve the folder to search
        String searchFolderURI = getSearchFolderURI(request);

        // Runs before any rendering so that a dataset submitted with this request is already in
        // the session and the resolver cache.
        processSessionDatasetChange();

        // Updates and renders the navigation trail and persists it before the listing below is
        // written.
        prepareBreadcrumbs(searchFolderURI);

        // The script guards the call to top.setHelpLink, so the page still works when the top
        // frame has no such function.
        renderPEXHelpScript("pex_help/idh_peb_webapp_datasource.htm");
        i_writer.println("<div class='spdDialog'>");
        renderSpecificHiddenField("uriLocation", getSpdLocation());

        // Echoes the request's property parameters into hidden fields so that they survive the
        // next submission from this dialog.
        renderHiddenURLParameters();

        // A null URI falls through to the file-server branch, where convertURIToFilepath decides
        // how it is handled.
        if( searchFolderURI != null && searchFolderURI.startsWith("spsscr:") )
            renderRepositorySearch(searchFolderURI);
        else
            renderFileServerSearch(searchFolderURI);

        i_writer.println("</div>");
    }

    /**
     * Performs a catalog search in the given folder and renders a results table, or a translated
     * "no datasets" message when nothing matches. On failure the search error is logged and
     * rethrown as an SpdMessageException whose text is the translated error prefix followed by the
     * cause's message.
     */
    private void renderRepositorySearch(String searchFolderURI) throws Exception {
        String searchString = getSpdProperty("dataset.search.criteria");
        // With configured criteria such as "x", the query becomes "(x) and (…mime types…)"; with
        // none, only the mime-type filter is used.
        searchString = attachMimeTypesToQuery(searchString);
        ArrayList<SearchResultObject> searchResult = null;

        DataSetSearch searcher = new DataSetSearch();
        try {
            searchResult = searcher.getSearchResults(
                        getContentResolver(), searchString, searchFolderURI
                    );
        } catch (Exception e) {
            c_logger.error(e);
            String error = getTranslation("svws/errorException");
            throw new SpdMessageException( error + " " + e.getMessage());
        }

        i_writer.println("<div class='spdControl'>");
        // searchResult is assigned at this point, because a failed search has already thrown
        // above.
        if (searchResult.size() > 0) {
            renderSearchResultsTable(searchResult);
        }
        else {
            // render 'No dataset found' message
            String dsNoDatasetsMsg = getTranslation("spd/noDataSets");
            i_writer.println("<div id='msg_2' class='spdErrorText'>"+ dsNoDatasetsMsg +"</div>");
        }
        i_writer.println("</div>");
    }

    /**
     * Lists a directory on the statistics server. It stops early with a translated message when
     * there is no server connection or when the URI does not convert to a path; an empty listing
     * gets the "no datasets" message inside the control div.
     */
    private void renderFileServerSearch(String searchFolderURI) throws Exception {
        ServerConnection statsConn = getStatisticsServerConnection();
        if( statsConn == null ) {
            String failedServerConnectionMsg = getTranslation("spd/failedServerConnection");
            i_writer.println("<div id='msg_2' class='spdErrorText'>"+ failedServerConnectionMsg +"</div>");
            return;
        }

        String filePath = FileNavInfo.convertURIToFilepath(searchFolderURI);
        if( filePath == null ) {
            String dsNoDatasetsMsg = getTranslation("spd/noDataSets");
            i_writer.println("<div id='msg_2' class='spdErrorText'>"+ dsNoDatasetsMsg +"</div>");
            return;
        }

        File[] files = statsConn.getServerFileList(filePath);
        i_writer.println("<div class='spdControl'>");
        if(files.length > 0) {
            renderSearchResultsTable(files);
        }
        else {
            // render 'No dataset found' message
            String dsNoDatasetsMsg = getTranslation("spd/noDataSets");
            i_writer.println("<div id='msg_2' class='spdErrorText'>"+ dsNoDatasetsMsg +"</div>");
        }
        i_writer.println("</div>");
    }

    /*
     * renderPEXHelpScript
     *
     * Insert script to set the PEX help file name.
     */
    private void renderPEXHelpScript(String helpLink) {
        i_writer.println("<script language='javascript'>");
        i_writer.println("    if ( top.setHelpLink )");
        i_writer.println("        top.setHelpLink('" + helpLink + "');");
        i_writer.println("</script>");
    }

    /**
     * Returns the searchFolderURI parameter, unless selectLastURI is exactly "true"; then the last
     * visited item of the panel named by callbackFnName replaces it. When that panel has no last
     * item, the request parameter is kept, which may be null. Expects a FileNavInfo in the session
     * under "fileNavInfo".
     */
    private String getSearchFolderURI(HttpServletRequest request) {
        String searchFolderURI = request.getParameter(DATASET_SEARCHFOLDER_PATH);
        String callbackFnName = request.getParameter(FOLDER_CALLBACK_FNNAME);
        FileNavInfo fileNavInfo = (FileNavInfo) request.getSession().getAttribute("fileNavInfo");

        String selectLastURI    = request.getParameter(DATASET_SEARCH_LASTURI);
        if( selectLastURI != null && selectLastURI.equals("true") ) {
            // This is a substring test: any callback name containing "populateRepositoryPanel"
            // counts as the repository panel, and every other name counts as the file-server
            // panel.
            if( callbackFnName.indexOf(REPOSITORY_NAV_PANEL) >= 0
                    && fileNavInfo.getLastRepositoryNavItem() != null ) {
                searchFolderURI = fileNavInfo.getLastRepositoryNavItem().getURI();
            }
            else {
                if( fileNavInfo.getLastFileServerNavItem() != null )
                    searchFolderURI = fileNavInfo.getLastFileServerNavItem().getURI();
            }

        }
        return searchFolderURI;
    }

    /**
     * Maintains the navigation trail in the session's FileNavInfo, writes it as breadcrumbs with
     * an up-one-folder icon, and records the current folder as the last one visited for its panel.
     */
    private void prepareBreadcrumbs(String searchFolderURI) throws Exception {

        String callbackFnName = getRequest().getParameter(FOLDER_CALLBACK_FNNAME);
        String sourceLabel = getRequest().getParameter(DATASET_SOURCE_LABEL);
        FileNavInfo fileNavInfo = (FileNavInfo) getRequest().getSession().getAttribute("fileNavInfo");

        // If a valid search folder was passed, update the fileNavInfo object
        if (searchFolderURI != null && searchFolderURI.length() > 0 && sourceLabel != null && sourceLabel.length() > 0) {
            if (callbackFnName.indexOf(REPOSITORY_NAV_PANEL) >= 0) {
                fileNavInfo.updateRepositoryNavItem(searchFolderURI, sourceLabel);
            }
            else {
                fileNavInfo.updateFileServerNavItem(searchFolderURI, sourceLabel);
            }
        }

        // render current breadcrumbs
        List<FileNavItem> navInfoList = fileNavInfo.getRepositoryNavItems();
        if (callbackFnName.indexOf(REPOSITORY_NAV_PANEL) >= 0) {
            navInfoList = fileNavInfo.getRepositoryNavItems();
        }
        else {
            navInfoList = fileNavInfo.getFileServerNavItems();
        }

        // i is declared outside the loop because the up-icon and last-item code below reuse the
        // index at which the loop stopped.
        int i = 0;
        for (i = 0; i < navInfoList.size(); i++) {
            FileNavItem fileNavItem = navInfoList.get(i);
            // The last item is the current folder, and break leaves i at size-1. For example, with
            // three items the first two render as links separated by " > ", the third renders as
            // plain text, and i ends at 2.
            if (i == navInfoList.size() - 1) {
                // This is the last item, don't render as a link
                i_writer.println(HTMLUtil.escapeHTMLText(fileNavItem.getLabel()));
                break;
            }

            // Render file path as a link
            String breadcrumb = "<a id=\"repository_href\" href=\"#\" onclick=\""
                    + "parent.updateFileNavPath('" + escapeJavaScriptString(fileNavItem.getLabel())
                    + "', '" + escapeJavaScriptString(fileNavItem.getURI())
                    + "', '" + escapeJavaScriptString(callbackFnName) + "');\" class=\"enabledHREF\">"
                    + HTMLUtil.escapeHTMLText(fileNavItem.getLabel()) + "</a>";
            i_writer.println(breadcrumb);

            i_writer.println(" > ");
        }

        // render [up one folder icon]
        if (navInfoList.size() > 1) {
            FileNavItem upNavItem = navInfoList.get(i - 1);
            i_writer.println("&nbsp;&nbsp;<img class='spdDataSetImg' src=\"/statistics-portal/images/up.gif\" "
                    + "onclick=\""
                    + "parent.updateFileNavPath('" + escapeJavaScriptString(upNavItem.getLabel())
                    + "', '" + escapeJavaScriptString(upNavItem.getURI())
                    + "', '" + escapeJavaScriptString(callbackFnName)
                    + "');\" "
                    + "border=\"0\" width=\"16\" height=\"16\" "
                    + "title=\"" + getTranslation("spd/dataSet/UpOneFolder/tip") + "\" "
                    + "alt=\"" + getTranslation("spd/dataSet/UpOneFolder/tip") + "\"/>");
        }

        // store location in Session
        if (navInfoList.size() > 1) {
            // i still equals size-1, so this is the current folder; a trail with a single item is
            // never recorded as last visited.
            FileNavItem navItem = navInfoList.get(i);
            // set last file nav item so we'll try to go here first time for all future requests
            if (callbackFnName.indexOf(REPOSITORY_NAV_PANEL) >= 0) {
                fileNavInfo.setLastRepositoryNavItem(navItem);
                fileNavInfo.setLastVisitedTab(FileNavInfo.REPOSITORY_TAB);
            } else {
                fileNavInfo.setLastFileServerNavItem(navItem);
                fileNavInfo.setLastVisitedTab(FileNavInfo.FILESERVER_TAB);
            }
        }

        // Runs on every request, even when the trail did not change.
        storePreferenceChange();
    }

    /**
     * Serializes the session FileNavInfo with toString and stores it as the
     * "spd/navigationHistory" preference; returns false only when that string is null or empty.
     */
    private boolean storePreferenceChange() throws Exception {
        boolean returnVal = false;
        FileNavInfo fileNavInfo = (FileNavInfo) getRequest().getSession().getAttribute("fileNavInfo");
        if (setPreference(fileNavInfo.toString(), "spd/navigationHistory")) {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * Stores a user preference under the caller's security token. It returns false for a null or
     * empty value without storing anything. Otherwise it returns true, even when storing threw,
     * because any Throwable is caught and only logged.
     */
    private boolean setPreference(String value, String prefName) {
        if ((value != null) && (!"".equals(value))) {
            try {
                UserPrefUtil.setValue(prefName, value, getSecurityToken());
            }
            catch (Throwable e) {
                c_logger.error("Error setting user preferences.", e);
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Writes a hidden input whose id and name are parmName, with the value escaped as an HTML
     * attribute; a null value writes nothing, so absent parameters leave no field.
     */
    private void renderSpecificHiddenField(String parmName, String value) {
        if (value != null) {
            i_writer.println(new StringBuilder().append("<input")
                            .append(" id='").append(parmName).append("'")
                            .append(" type='hidden' ")
                            .append("name='").append(parmName).append("' ")
                            .append("value='").append(HTMLUtil.escapeHTMLAttribute(value)).append("'/>")
                            .toString());
        }
    }

    /**
     * Echoes request parameters back as hidden fields. It covers each key held by a
     * SPDPROP_-prefixed field declared in SpdActionBase, each viewer option key, and the
     * WAITSTATE, OUTPUTTYPE and fragment parameters.
     */
    private void renderHiddenURLParameters() {
        // get the SPDPROP_XXX constants declared by SpdActionBase
        Field[] fields = SpdActionBase.class.getDeclaredFields();
        for( int i = 0 ; i < fields.length ; i++ ) {
            if( fields[i].getName().startsWith("SPDPROP_") ) {
                String propertyKey = null;
                try {
                    // get(null) reads the value of a static field, and its toString result is used
                    // as the parameter name.
                    propertyKey = fields[i].get(null).toString();
                } catch (Exception e) {
                    // could-be-never-happen
                    throw new IllegalArgumentException("Bad constant value.", e);
                }
                renderSpecificHiddenURLParameters( propertyKey );
            }
        }

        // viewer properties so they are preserved across these transactions
        for( int i = 0 ; i < SPDPROP_VIEWER_OPTIONS.length ; i++ ) {
            renderSpecificHiddenURLParameters( SPDPROP_VIEWER_OPTIONS[i] );
        }

        // spd properties
        renderSpecificHiddenURLParameters( "WAITSTATE" );
        renderSpecificHiddenURLParameters( "OUTPUTTYPE" );
        // preserve the fragment in the hidden fields for the output page
        renderSpecificHiddenURLParameters( "fragment" );
    }

    /**
     * renderSpecificHiddenURLParameters
     *
     * Grab the value of the named parameter from the request and render it
     * as a hidden element.
     *
     * @param parmName the parameter to render.
     */
    private void renderSpecificHiddenURLParameters(String parmName) {
        // A parameter missing from the request produces no field, through the null check in
        // renderSpecificHiddenField.
        String value = getRequestParameter(parmName);
        renderSpecificHiddenField(parmName, value);
}

    /**
     * if search query is not null, then append DEFAULT_SEARCH_STRING to it
     * if search query is null, then DEFAULT_SEARCH_STRING
     *
     * @param query the configured search criteria, may be null
     * @return Search string
     */
    private String attachMimeTypesToQuery(String query) {
        if (query == null) {
            return DEFAULT_SEARCH_STRING;
        }
        // The query is parenthesized so that an "or" inside it cannot bind more loosely than the
        // added "and".
        return  new StringBuilder().append("(").append(query).append(")")
                                   .append(" and ")
                                   .append(DEFAULT_SEARCH_STRING)
                                   .toString();
    }

    /**
     * Renders catalog results as a two-column table with folders first. Rows whose mime type
     * contains the statistics or SPSS data type get the data icon, and data-provider rows get the
     * DPD icon. Every other row is shown as a folder that opens through onFileDirSelect. A
     * version-label select is added only when a result has labels.
     */
    private void renderSearchResultsTable(ArrayList<SearchResultObject> searchList) throws IOException {
        boolean hasDPD = false;

        i_writer.println("<div class='spdDataSetTable documentlistbg'>");              // scroll-table
            i_writer.println("<table border='0' cellspacing='0' width='100%'>");      // scroll-table
                String dsNameText = getTranslation("spd/dataSet/Name");
                String dsLabelText = getTranslation("spd/dataSet/Label");
                i_writer.println("<tr class='tableheadercolor deepbrowntext'>");
                    i_writer.println("<th class='spdDataSetHeader' >");                // scroll-header
                        i_writer.println(dsNameText);
                    i_writer.println("</th>");
                    i_writer.println("<th class='spdDataSetHeader'>");
                        i_writer.println(dsLabelText);
                    i_writer.println("</th>");
                i_writer.println("</tr>");

                ArrayList<SearchResultObject> searchResults = getSortedSearchResults(searchList);

                for (int i = 0; i < searchResults.size(); i++) {
                    // Mime checks use contains, so a type carrying extra text still matches. isDPD
                    // is written into the handlers as the literal true or false.
                    boolean isDPD = searchResults.get(i).getMimeType().contains("application/x-vnd.spss-data-provider");
                    if (isDPD)
                        hasDPD = true;

                    // Check if the mimetype is SAV,SPSS,DPD, otherwise its a folder
                    boolean isSAV = searchResults.get(i).getMimeType().contains("application/x-vnd.spss-statistics-data") || searchResults.get(i).getMimeType().contains("application/x-vnd.spss-spss-data");
                    String imageTag = "";
                    // This test runs before isDPD, so a type matching both gets the data icon
                    // while still passing true for isDPD.
                    if( isSAV ) {
                        // render regular row
                        i_writer.println("<tr class='spdUnselectedRow' onclick='parent.onSpdSelectDataSetRow( this, " + isDPD + ")'>");
                        imageTag = "<img class='spdDataSetImg' src=\"/statistics-portal/images/data.gif\"/>";
                    } else if (isDPD ) {
                        i_writer.println("<tr class='spdUnselectedRow' onclick='parent.onSpdSelectDataSetRow( this, " + isDPD + ")'>");
                        imageTag = "<img class='spdDataSetImg' src=\"/statistics-portal/images/dpd.gif\"/>";
                    }
                    else {
                        // render folder row
                        i_writer.println("<tr class='spdUnselectedRow' onclick='parent.onFileDirSelect( this, \"" + escapeJavaScriptString(searchResults.get(i).getTitle()) + "\", \"" + escapeJavaScriptString(searchResults.get(i).getUri()) + "\")'>");
                        imageTag = "<img class='spdDataSetImg' src=\"/statistics-portal/images/folder.gif\"/>";
                    }

                    // Dataset Name
                    i_writer.println("<td class='spdDataSetCell'>");
                        // the title comes from the catalog response, so escape it
                        i_writer.println( imageTag + HTMLUtil.escapeHTMLText(" " + searchResults.get(i).getTitle() ));
                    i_writer.println("</td>");

                    // Version Label
                    Iterator<String> labelItr = searchResults.get(i).getVersionLabels().iterator();
                    if (labelItr.hasNext()) {
                        i_writer.println("<td class='spdDataSetCell'>");
                            i_writer.println("<select class='spdControlText' size='1' onchange='parent.onSpdChangeDataSetLabel(this,"+isDPD+")' >");
                                // Only the first option is marked selected, because selectedAttr
                                // is cleared after the first pass.
                                String selectedAttr = "selected='true'";
                                while (labelItr.hasNext()) {
                                    String label = labelItr.next();
                                    // The option id carries the result URI rewritten for this
                                    // label, escaped as an attribute.
                                    String encodedDS = createURIString(searchResults.get(i).getUri(),label);

                                    // escape the URI and the label
                                    i_writer.println("<option "+ selectedAttr +" id='"+ HTMLUtil.escapeHTMLAttribute(encodedDS) +"' optionList=''>"
                                                        + HTMLUtil.escapeHTMLText(label)
                                                        + "</option>");
                                    selectedAttr = "";
                                }
                            i_writer.println("</select>");
                        i_writer.println("</td>");
                    }

                i_writer.println("</tr>");        // unselected row
                }

            i_writer.println("</table>");         // scroll-table
        i_writer.println("</div>");             // scroll-table

        // check if there exist a query containing DPD item
        // if the config bean is set with 'dataset.table',
        // no table name would be reqired
        if (hasDPD && getSpdProperty("dataset.table") == null) {
            renderSelectTableList();
        }
        i_writer.flush();
    }

    // Sort the search results such that folders appear at the top of the list
    private ArrayList<SearchResultObject> getSortedSearchResults(ArrayList<SearchResultObject> searchList)
    {
        ArrayList<SearchResultObject> sortedSearchResults = new ArrayList<SearchResultObject>();
        List<SearchResultObject> folderList = new ArrayList<SearchResultObject>();
        List<SearchResultObject> fileList = new ArrayList<SearchResultObject>();

        for (int i = 0; i < searchList.size(); i++)
        {
            SearchResultObject obj = searchList.get(i);
            if( obj.getMimeType().equals("folder") ) {
                folderList.add( obj );
                Collections.sort(folderList);
            } else {
                fileList.add( obj );
                Collections.sort(fileList);
            }
        }
        for( int i = 0 ; i < folderList.size() ; i++ )
            sortedSearchResults.add( folderList.get(i) );
        for( int i = 0 ; i < fileList.size() ; i++ )
            sortedSearchResults.add( fileList.get(i) );

        return sortedSearchResults;
    }

    /**
     * Renders the server listing as a one-column table with folders first. Folders open through
     * onFileDirSelect, with their path converted back to a URI. Only files whose name ends in
     * ".sav", in any letter case, are shown, and their URI is passed to
     * onFileServerSelectDataSetRow.
     */
    private void renderSearchResultsTable(File[] files) throws Exception {
        i_writer.println("<div class='spdDataSetTable documentlistbg'>");              // scroll-table
            i_writer.println("<table border='0' cellspacing='0' width='100%'>");      // scroll-table
                String dsNameText = getTranslation("spd/dataSet/Name");
                i_writer.println("<tr class='tableheadercolor deepbrowntext'>");
                    i_writer.println("<th class='spdDataSetHeader' >");                // scroll-header
                        i_writer.println(dsNameText);
                    i_writer.println("</th>");
                i_writer.println("</tr>");

                files = getSortedFileList(files);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // Entries named "." or ".." are skipped whenever the server listing contains
                    // them.
                    if( file.getName().equals(".") || file.getName().equals("..") )
                        continue;

                    String urlPath = FileNavInfo.convertFilepathToURI(file.getAbsolutePath());
                    String imageTag = "";
                    if( file.isDirectory() ) {
                        // render folder row
                        i_writer.println("<tr class='spdUnselectedRow' onclick='parent.onFileDirSelect( this, \"" + escapeJavaScriptString(file.getName()) + "\", \"" + escapeJavaScriptString(urlPath) + "\")'>");
                        imageTag = "<img class='spdDataSetImg' src=\"/statistics-portal/images/folder.gif\"/>";
                    } else {
                        // make sure this is .sav file
                        // no other type of files can be shown
                        if( file.getName() == null
                                || file.getName().toLowerCase().lastIndexOf(".sav") <= 0
                                || !file.getName().toLowerCase().endsWith(".sav") )
                            continue;

                        // show regular row
                        i_writer.println("<tr class='spdUnselectedRow' onclick='parent.onFileServerSelectDataSetRow(this, \"" + escapeJavaScriptString(urlPath) + "\")'>");
                        imageTag = "<img class='spdDataSetImg' src=\"/statistics-portal/images/data.gif\"/>";
                    }

                    // Dataset Name
                    i_writer.println("<td class='spdDataSetCell'>");
                        i_writer.println( imageTag + HTMLUtil.escapeHTMLText(" " + file.getName() ));
                    i_writer.println("</td>");

                i_writer.println("</tr>");        // unselected row
                }

            i_writer.println("</table>");         // scroll-table
        i_writer.println("</div>");             // scroll-table
        i_writer.flush();
    }

    // Encode a value for a JavaScript string literal inside an HTML attribute
    private static String escapeJavaScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Applies the same folder-first grouping to files: directories first, then other entries, each
     * group sorted by File's natural ordering and copied into a new array sized to hold both
     * lists.
     */
    private File[] getSortedFileList(File[] files) {
        List<File> folderList = new ArrayList<File>();
        List<File> fileList = new ArrayList<File>();

        for( int i = 0 ; i < files.length ; i++ ) {
            if( files[i].isDirectory() ) {
                folderList.add( files[i] );
                Collections.sort(folderList);
            } else {
                fileList.add( files[i] );
                Collections.sort(fileList);
            }
        }

        File[] sortedFiles = new File[ folderList.size() + fileList.size() ];
        for( int i = 0 ; i < folderList.size() ; i++ )
            sortedFiles[i] = folderList.get(i);
        for( int i = 0 ; i < fileList.size() ; i++ )
            sortedFiles[folderList.size() + i] = fileList.get(i);

        return sortedFiles;
    }

    /**
     * createURIString
     *
     *  Create URI string formatted to include the given label, or if
     *  label is LATEST, take off any existing label and return URI to latest.
     *
     * @param startingURI starting URI string.
     * @param label the label to append to the URI.
     * @return the new URI.
     */
    private String createURIString(String startingURI, String label) {
        // This literal is returned as it is when the starting URI cannot be parsed.
        String encodedDS = "URISyntaxException"; // fallback string
        try {
            // "LATEST" leaves the fragment null, so the URI carries no label; any other label
            // becomes the fragment "l." plus the label, so "Prod" gives "#l.Prod". Rebuilding from
            // scheme, path and query discards any fragment the starting URI had.
            String uriLabel = label.equals("LATEST") ? null: "l." + label;
            URI uri         = new URI( startingURI );
            URI newURI      = new URI(   uri.getScheme(),
                                         "",
                                         uri.getPath(),
                                         uri.getQuery(),
                                         uriLabel );
            // toASCIIString percent-encodes any non-ASCII characters of the rebuilt URI.
            encodedDS       = newURI.toASCIIString();
        }
        catch (URISyntaxException e) {
            c_logger.warn("Error URI encoding '" + startingURI + "'. Encoding skipped.", e);
        }
        return encodedDS;
    }

    /**
     * Writes a disabled, empty select for choosing a data-provider table, with a label and an
     * escaped loading-message attribute; no options are added here.
     */
    private void renderSelectTableList() throws IOException {
        String tableLabel = getTranslation("spd/dataSet/SelectTable");
        String loadingMsg = HTMLUtil.escapeHTMLAttribute(getTranslation("spd/dataSet/loading"));
        i_writer.println("<div class='spdControl'>");
            i_writer.println("    <div id='dpdTablesList_label'"
                           + " class='spdStatic'"
                           + " disabled='true'>"
                           + tableLabel
                           + "</div>");
            i_writer.println("    <div id='dpdTablesList_div'"
                           + " loadingMessage='"+loadingMsg+"'>");
            i_writer.println("        <SELECT class='spdDPDCombobox'"
                           + " name='activeDataSetTable'"
                           + " disabled='true'>");
            i_writer.println("        </SELECT>");
            i_writer.println("    </div>");
        i_writer.println("</div>");
    }

    /**
     * When the save parameter is present, stores the submitted dataset URI and table in the
     * session under keys suffixed by getDatasetKeySuffix, and records a mime type for the URI in
     * the content resolver cache.
     */
    private void processSessionDatasetChange() {
        // see if a session variable needs to be saved
        if (getRequestParameter( DATASET_SELECTION_PARM ) != null) {
            String suffix = getDatasetKeySuffix();

            // dataSet uri
            String dataSetURI = getRequestParameter( "activeDataSetURI" );
            setSessionAttribute( "dataset.uri" + suffix, dataSetURI );

            // dataSet table
            String dpdTable = getRequestParameter( "activeDataSetTable" );
            setSessionAttribute( "dataset.table" + suffix, dpdTable );

            // set the known mimetype in the content resolver cache
            String mimetype = (dpdTable != null)
                    ? "application/x-vnd.spss-data-provider"
                    : "application/x-vnd.spss-statistics-data";
            getContentResolver().cacheMimetype(dataSetURI, mimetype);
        }
    }
} // end class
