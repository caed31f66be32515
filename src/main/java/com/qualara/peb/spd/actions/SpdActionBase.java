package com.qualara.peb.spd.actions;

import com.qualara.er.ws.CapabilityClientWrapper;
import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.engine.SPDContents;
import com.qualara.peb.spd.engine.UIBuilder;
import com.qualara.peb.spd.exception.SpdMessageException;
import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.peb.spd.util.ServerConnectionUtil;
import com.qualara.peb.svws.actions.ActionUtils;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.security.http.HttpSecurityUtil;
import com.qualara.security.schema.Actions;
import com.qualara.security.schema.Capabilities;
import com.qualara.security.token.SecurityToken;
import com.qualara.util.UniqueHere;
import com.qualara.xml.work.spssb.schema.SpwViewOptions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Simple parent class that should be used as a base for all Actions called under SPD.
 * It makes all the essential parameters/facilities (e.g.: Capabilities, Translations...)
 * directly available to all subclasses.
 */
public abstract class SpdActionBase implements UIBuilder.DownloadURLGenerator {
    
    /**
     * Name of optional property specifying a 'search criteria' for the active dataset.
     * This information is typically passed by the launching application to the dialog. 
     */
    public static final String SPDPROP_DATASET_SEARCH = "dataset.search.criteria";
    
    /**
     * Name of optional property specifying the URI of the active dataset.
     * This information is typically passed by the launching application to the dialog
     * (e.g. when running from the File Server). 
     */
    public static final String SPDPROP_DATASET_URI = "dataset.uri";
    
    /**
     * Name of optional property specifying the name of the table in the repository defined by the 'dataset.uri'
     * This information is only applicable when 'dataset.uri' represents a repository and is passed 
     * by the launching application to the dialog (e.g. when running from the File Server). 
     */
    public static final String SPDPROP_DATASET_DPD_TABLE = "dataset.table";
    
    /** 
     * Name of optional property indicating if the dialog should always prompt for the dataset.
     */
    public static final String SPDPROP_PROMPT_FOR_DATASET = "dataset.prompt";
    
    /**
     * Name of optional property to override the name of the style sheet.
     */
    public static final String SPDPROP_STYLE_NAME = "stylesheet.name";
        
    /**
     * Name of optional property to override the URL of the style sheet.
     */
    public static final String SPDPROP_STYLE_URL = "stylesheet.url";
        
    /**
     * Name of optional property to override the name of JavaScript file.
     */
    public static final String SPDPROP_SCRIPT_NAME = "javascript.name";
        
    /**
     * Name of optional property to override the URL of JavaScript file.
     */
    public static final String SPDPROP_SCRIPT_URL = "javascript.url";
        
    /**
     * Name of optional property to over-ride the routine called to validate control contents.
     */
    public static final String SPDPROP_VALIDATE_METHOD = "validate.method";
        
    /**
     * Name of optional property to override details of the Statistics Server to be used.
     */
    public static final String SPDPROP_STATISTICS_SERVER = "statistics.server";
        
    /**
     * Name of optional property to override the credential info used to access the Statistics Server to be used.
     */
    public static final String SPDPROP_STATISTICS_SERVER_CREDENTIAL = "statistics.server.credential";
    /**
     * Prefix of the session key holding the last set of URL params belonging to this 
     * spd dialog instance/id. There is a 'per spd' (dialog id) set of prompt keys held in the session.
     * */
    private static final String LAST_PROMPT_PREFIX = "last.prompt.";

    /** Name of optional property for the output format. */
    public static final String SPDPROP_OUTPUT_FORMAT = "output.format";
        
    /** Name of optional property for the results file name. */
    public static final String SPDPROP_OUTPUT_FILE = "output.filename";
        
    /** Determines the sort options and default for variable lists. */
    public static final String SPDPROP_VARIABLE_SORT = "variable.sort";
        
    /** Determines the display options and default for variable list. */
    public static final String SPDPROP_VARIABLE_DISPLAY = "variable.display";
        
    /**
     * Defines the subset of options we support as static controls for the viewer output configuration.
     */
    public static final String[] SPDPROP_VIEWER_OPTIONS = {
        SpwViewOptions.allowDownload.toString(),
        SpwViewOptions.allowPivoting.toString(),
        SpwViewOptions.allowPrinterFriendly.toString(),
        SpwViewOptions.showLogs.toString(),
        SpwViewOptions.showNotes.toString(),
        SpwViewOptions.showOutline.toString()
    };
    
    /** MIME type for SAV for the section properties */
    public static final String MIMETYPE_SAV1 = "application/x-vnd.spss-statistics-data";

    /** MIME type for SAV for the section properties */
    public static final String MIMETYPE_SAV2 = "application/x-vnd.spss-spss-data";
    
    /** MIME type for DPD for the section properties */
    public static final String MIMETYPE_DPD = "application/x-vnd.spss-data-provider";
    
    /** Preference key for last selected variable sort order */
    public static final String PREFERENCE_VARIABLE_SORT = "spd/sortVariable";

    /** Preference key for last selected variable display order */
    public static final String PREFERENCE_VARIABLE_DISPLAY = "spd/displayVariable";

    /** File extension of Statistics data files */
    public static final String STATISTICS_DATAFILE_EXT = ".sav";
    
    /** 
     * Preference key used to persist last navigation path.
     */
    public static final String PREFERENCE_LAST_NAVIGATION_PATH = "spd/navigationHistory";

    /** String GUID for this product */    
    public static String GUID = "DAE54398-3D38-4570-9D6D-6F0868EFB8B0";
    
    /** Statistics server product's webapp directory name */
    public static String STATISTICS_WEBAPP_DIRECTORY = "statisticsPortal";

    /** Default execution root directory. */
    public static final String EXECUTION_ROOT = "./svws_spss_execution_root";
    
    private HttpServletRequest i_request = null;
    
    private I18nText i_i18n = StringWorks.getI18nText(Locale.getDefault());
    
    /** URI where SPD is located (for SPD based action dialog) */
    private String i_spdLocation = null;
    
    /** Form data object representing the SPD containing the current action */
    private SPDContents i_spdData =  null;

    /** Implementation that is used to add, delete, retrieve statistics file data */
    private ContentResolver i_contentResolver = null;
    
    /** Name of a per session cached result to avoid spamming the capabilities web service. */
    private String i_runCustomDialogs = "runCustomDialogs";

    /**
     * Request parameter holding the URI of the active dataset.
     */
    public static final String ACTIVE_DATASET_URI_PARM = "activeDataSetURI"; 
    
    /**
     * Used to create a unique dataset ID
     */
    public static final String ACTIVE_DATASET_ID_PARM = "activeDataSetId"; 

    /**
     * DPD table name if the active dataset URI points to a dpd table
     */
    public static final String ACTIVE_DATASET_TABLE_PARM = "activeDataSetTable";
    
    /**
     * Use to indicate when the dataset changes.
     */
    public static final String TRIGGER_DATASET_CHANGE_PARM = "isDataSetChange";
    
    /** Contains the file navigation parms for the active dataset */ 
    public static final String DATASET_NAVIGATION_INFO = "fileNavInfo";

    /** Stores the last tab visited by the user */
    public static final String LAST_VISITED_TAB = "lastVisitedTab";

    /** stores the 'last visited' tab index of the active dataset dialog */
    public static final String FILESERVER_TAB_NAME = "fileServerTabName";

    /** Execution root directory used for running jobs */
    private File i_executionRootDirectory = null;
    
    
    /**
     * Sets up the statistics server environment.
     */
    static {
        ServerConnectionUtil.setStatisticsEnvironment();
    }    
    
    /**
     * Return a translated string for the specified key.
     * 
     * @param key
     *            resource key
     * @return the default locale value of the key.
     */
    public String getTranslation(String key) {
        String value = i_i18n.get(key);
        if (value.equals(key))
            c_logger.warn("Translation resource not found for " + key);
        if (c_usePseudo){
            value = i_request.getLocale().getLanguage() + "\u5040 " + value;            
        }
        return value;
    }

    /**
     * Return access to the translation interface
     */
    public I18nText getI18n() {
        return i_i18n;
    }

    /**
     * Get URI of location of SPD.
     * @return SPD location
     */
    public String getSpdLocation() {
        return i_spdLocation;
    }

    /**
     * Set URI of location of SPD.
     * @param spdLocation
     * 	SPD location
     */
    public void setSpdLocation(String spdLocation) {
        i_spdLocation = spdLocation;
    }

    /**
     * The dialog must have one generic action as the application container may not be able to use anything else other
     * than the servlet. So this entry point must decide who will actually handle the call.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            // Set up context
            i_request = request;
            i_i18n = StringWorks.getI18nText(request);
            
            if (i_spdLocation == null) {
                // Identify the location of the parent SPD
                i_spdLocation = ActionUtils.getURI(request);
                
            }
            i_spdData = initializeSpdEnvironment(request, i_i18n, i_spdLocation);
            checkCapabilities(request);
            
            // Pass on to subclasses for processing
            processSpdRequest(request, response);
            response.flushBuffer();
            
        } catch (Throwable e) {
            c_logger.error(e.getMessage(), e);
            writeErrorPage(response, e);
        }
    }

    /**
     * Sets up the request context and loads the SPD without processing the request.
     * 
     * @throws ServletException
     * @throws IOException 
     */
    public void init(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            // Set up context
            this.i_request = request;
            i_i18n = StringWorks.getI18nText(request);
            
            if (i_spdLocation == null) {
                // Identify the location of the parent SPD
                i_spdLocation = ActionUtils.getURI(request);
                
            }
            i_spdData = initializeSpdEnvironment(request, i_i18n, i_spdLocation);
            
        } catch (Throwable e) {
            c_logger.error(e.getMessage(), e);
            writeErrorPage(response, e);
        }
    }

    /**
     * Subclasses must implement this method to handle the request.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    protected abstract void processSpdRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;

    /** @return the user name stored in the session */
    public String getPESUser() {
        return (String) i_request.getSession().getAttribute("username");
    }

    /** @return the password stored in the session */
    public String getPESPassword() {
        return (String) i_request.getSession().getAttribute("password");
    }

    /** @return the request object */
    public HttpServletRequest getRequest() {
        return i_request;
    }
    
    /** 
     * @return the parameter map retrieved from the current HTTP request
     */
    public Map<String, Object> getParameterMap() {
        @SuppressWarnings("unchecked")
        Map<String, Object> parameterMap = (Map) i_request.getParameterMap();
        return parameterMap;
    }

    /** @return the ContentResolver object */
    public ContentResolver getContentResolver() {
        return i_contentResolver;
    }

    /** @return the execution root directory */
    public File getExecutionRootDirectory() throws IOException {
        i_executionRootDirectory = (File) i_request.getSession().getAttribute("executionRootDirectory");
        if (i_executionRootDirectory == null) {
            i_executionRootDirectory = new File(EXECUTION_ROOT, UniqueHere.createString());
            i_executionRootDirectory = i_executionRootDirectory.getCanonicalFile();
            i_executionRootDirectory.mkdirs();
            i_executionRootDirectory.deleteOnExit();
            i_request.getSession().setAttribute("executionRootDirectory", i_executionRootDirectory);
        }
        return i_executionRootDirectory;
    }
    
    /**
     * Return the security token of the current requests.
     * 
     * @return a valid and not expired token for the current request.
     * @throws Exception
     */
    public SecurityToken getSecurityToken() throws Exception{
        return HttpSecurityUtil.getSecurityToken(this.i_request);
    }
    
    
    /**
     * Return the value of a request parameter
     * @param key
     * @return value corresponding to the specified key
     */
    public String getRequestParameter(String key) {
    	String value = null;
    	if (i_request != null) {
    		value = i_request.getParameter(key);
    	}
        return value;
    }
    /**
     * Gets the list of values for a given parameter key
     * @param key
     * @return  a String[] object. Null if no such parameter
     */
    public String[] getRequestParameterValues(String key) {
        return i_request.getParameterValues(key);
    }
    /**
     * Return the associated loaded SPDContents object.  
     * @return SPD contents object.
     */
    public SPDContents getSpdData() {
        return i_spdData;
    }
    /**
     * Sets the spd objects.
     * @param spd
     */
    public void setSpdData(SPDContents spd) {
        this.i_spdData = spd;
    }

    /**
     * Returns the value for an SPD property.
     * The property may be specific to the SPD or provided in the URL call
     * @param propertyKey
     * @return value of the property
     */
    public String getSpdProperty(String propertyKey) {
        String value = i_spdData.getProperty(propertyKey);
        if (value == null) {
            value = getRequestParameter(propertyKey);
        }
        return value;
    }

	
	/**
	 * Returns the value of a session attribute
	 * @param key
	 * 	Key of the attribute to be returned
	 * @return 
	 * 	Attribute Value
	 */
	public String getSessionAttribute(String key) {
		String value = null;
		if (i_request != null) {
			value = (String)i_request.getSession().getAttribute(key);
		}
		return value;
	}

	/**
	 * Set a value in the session attributes
	 * @param key
	 * 	Key of the attribute to be set
	 * @param value
	 * 	Attribute Value
	 */
	public void setSessionAttribute(String key, String value) {
		if (i_request != null) {
			i_request.getSession().setAttribute(key, value);
		}
	}
	
    /**
     * Retrieve the value of the dataset URI for the active data file.
     * 
     * @return dataset URI
     */
    public String getActiveDataSet() {
        return getDataSetInfo(SPDPROP_DATASET_URI, ACTIVE_DATASET_URI_PARM);
    }

    /**
     * Retrieve the active data file DPD table name (null if not a DPD dataset).
     * 
     * @return DPD table name
     */
    public String getActiveTableName() {
        return getDataSetInfo(SPDPROP_DATASET_DPD_TABLE, ACTIVE_DATASET_TABLE_PARM);
    }
    
    /**
     * Because a user may work with multiple datasets, for custom purpose,
     * this helper method is useful to build a suffix that will be appended to a session
     * key name following the pattern:
     * 
     *      <key> + "_" + <universe identifier>
     * @return A string suffix. Will never return null however it may be empty.
     */
    public String getDatasetKeySuffix(){
        String suffix = "";
        String isPromptDataSet = this.getSpdProperty(SPDPROP_PROMPT_FOR_DATASET);
        if (isPromptDataSet != null && isPromptDataSet.equals("true")){
            suffix = "_" + i_spdLocation;
        } else if (getSpdProperty(SPDPROP_DATASET_SEARCH) != null){
            suffix = "_" + getSpdProperty(SPDPROP_DATASET_SEARCH);
        }
        
        return suffix;
    }
    
    /**
     * Return the value of a given parameter for the active dataset.
     * The value may come from a spd property, request parameter, or session value. If an SPD property (which should be static)
     * exists, then this value is used.
     * 
     * @param spdPropKey
     *            the property key and related request parameter prefix
     * @param activeParmKey
     *            the key to the active data file parm if the based on the spd property is not available
     * @return representation of the active data file property
     */
    private String getDataSetInfo(String spdPropKey, String activeParmKey) {
        String value;
        value = getSpdProperty(spdPropKey);
        if (value == null) {
            // If it is a call it will have the form specified by activeParmKey
            value = getRequestParameter(activeParmKey);
        }
        if (value == null) {
            String suffix = getDatasetKeySuffix();
            
            // If there has been a previous call, it will use the session parmSessionKey
            value = getSessionAttribute(spdPropKey+suffix);
        }
        return value;
    }
    
    /** initializes SPD control data */
    private SPDContents initializeSpdEnvironment(HttpServletRequest request, I18nText i18n, String uriString) throws ServletException, Exception {
    	// Get stored or passed credential data (used to retrieve SPD definition)
    	SecurityToken securityToken = HttpSecurityUtil.getSecurityToken(request);
        if (securityToken == null) {
            String message = getTranslation("svws/errorMissingLogonCredential");
            throw new SpdMessageException(message);
        } 

        if (uriString == null) {
            String message = getTranslation("svws/errorMissingReqParam") + " " + "uriLocation";
            throw new SpdMessageException(message);
        }
        if (uriString.length() == 0) {
            String error = getTranslation("svws/errorZeroLenURI");
            throw new SpdMessageException(error);
        }
        
       String containingContext = getRequestParameter("containingApplicationContext");
        if (containingContext != null) {
            // Store the locations of common files for future queries
            request.getSession().setAttribute("containingApplicationContext", containingContext);
        }
        String e_mail = getRequestParameter("consumerUIEmail");
        if (e_mail != null) {
            // Store the notification e-mail for future queries
            request.getSession().setAttribute("consumerUIEmail", e_mail);
        }

        // Initialize the ContentResolver
        i_contentResolver = ContentResolver.contentResolverFactory(request, securityToken);
        
        // Interpret the SPD
        URI uri = new URI(uriString);
        return (SPDContents) i_contentResolver.getGenericObject(uri, SPDContents.class, request.getLocale());
    }
    
    /** check whether the user has access to run custom dialogs */
    private void checkCapabilities(HttpServletRequest request) throws ServletException, Exception {
          // Determine if the user has the access to run custom dialogs         
            if (getSessionAttribute(i_runCustomDialogs) == null) {
        	// Retrieves the Capabilities object for the users' roles and items
	           CapabilityClientWrapper capabilityClient = new CapabilityClientWrapper();
	           
	       	// Get stored or passed credential data 
	    	   SecurityToken securityToken = HttpSecurityUtil.getSecurityToken(request);
    	   	
	           // Get the capabilities
	           Capabilities capabilities= capabilityClient.getCapabilities(securityToken, i_i18n.getLocale());
	           
	           // Parse the capabilities to check if the user has the RunCustomDialogs action in any packet
	           Actions actions = capabilities.getActions();
	           for (int i=0; i<actions.getActionCount(); i++) {
	        	   if (actions.getAction(i).getResourceID().equals("spd/RunCustomDialogs")) {
	        		   request.getSession().setAttribute(i_runCustomDialogs, "true");
	        	   }
	           }
	           
	           // User does not have the proper access. So set to false 
    	   if (getSessionAttribute(i_runCustomDialogs) == null) {
    		   request.getSession().setAttribute(i_runCustomDialogs, "false");	   
    	   }
    	}
            	
    	// User does not have the proper access. So error out. 
    	if ("false".equals(getSessionAttribute(i_runCustomDialogs))) {
    		String error = getTranslation("spd/RunCustomDialogs_error");
        	throw new SpdMessageException(error);
    	}
    }
    /** report the error message */
    private void writeErrorPage(HttpServletResponse response, Throwable e) throws IOException {
        if (!response.isCommitted()) {
            response.reset();
        }
        response.setContentType("text/html;charset=utf-8");
        PrintWriter writer;
        try {
            writer = response.getWriter();
        } catch (IllegalStateException illegal) {
            // If the error occurs in the midst of writing the page
            // the getWriter call fails, so create an alternative when needed.
            c_logger.warn("Unable to get writer when returning error response. Will use output stream instead.");
            OutputStream os = response.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "utf-8");
            writer = new PrintWriter(osw);
        }
        boolean needsExtra = !(e instanceof SpdMessageException);

        writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        writer.println("<html>");
        writer.println("<head>");
        writer.println("    <link rel='stylesheet' type='text/css' href='" + this.i_request.getContextPath() + "/css/spdStyles.css"
            + "' ></link>");
        writer.println("    <script type='text/javascript' src='" + this.i_request.getContextPath() + "/js/spdScript.js' ></script>");
        writer.println("</head>");

        writer.println("<body class='spdDialog'>");
        if (needsExtra) {
            writer.println("<div class='spdErrorText'>");
            String error = getTranslation("spd/error/GeneralException");
            writer.println(error);
            writer.println("</div>");
        }
        writer.println("<div class='spdErrorText'>");
        String errorMsg = (needsExtra) ? e.toString() : e.getMessage();
        if (errorMsg == null || errorMsg.length() == 0) {
            errorMsg = e.getClass().getName();
            String text = e.getMessage();
            if (text != null && text.length() > 0) {
                errorMsg += (": " + text);
            }
        }
        writer.println(HTMLUtil.escapeHTMLText(errorMsg));
        if (needsExtra) {
            writer.print("&nbsp;&nbsp;");
            String showDetails = getTranslation("spd/error/ShowDetails");
            writer.println("<a href='javascript:showSpdErrorDetails()'>" + showDetails + "&gt;&gt;</a>");
            writer.println("</div>");
            writer.println("<div id='stackTrace' style='display:none;'>");
            writer.println("<pre>");
            StringWriter stringWriter = new StringWriter();
            PrintWriter stackWriter = new PrintWriter(stringWriter);
            e.printStackTrace(stackWriter);
            writer.println(HTMLUtil.escapeHTMLAttribute(stringWriter.toString()));
            writer.println("</pre>");
            writer.println("</div>");
        }
        writer.println("</div>");
        writer.println("</body>");
        writer.println("</html>");
        writer.flush();
    }
    

    /**
     * Return a download URL for a file part.
     * 
     * @param partName the file part name
	 * @param contentType the file content type
     * @return
     *      download URL
     */
    public String generateDownloadURL(String partName, String contentType) {
        String encodedURI = HTMLUtil.encodeURLParm(getSpdLocation());
        String encodedPart = HTMLUtil.encodeURLParm(partName);
        String encodedType = HTMLUtil.encodeURLParm(contentType);
        return "?actionName=DownloadAction&uriLocation="
                            + encodedURI + "&" + "partId" + "=" + encodedPart + "&" + "type" + "="
                            + encodedType;
    }
    
    /**
     * Store the input prompt params exactly as they came to the current spd ,into a session hashmap keyed 
     * by the current spd dialog.
     */
    protected void storePromptsInSession(){
        
        HashMap<String, Object> mapToStore = new HashMap<String, Object>(getParameterMap());
        
        getRequest().getSession().setAttribute(LAST_PROMPT_PREFIX + getSpdLocation(), mapToStore);
    }
    
    /***
     * Retrieve the last set of input prompts that the user submitted for the current spd 
     * (see 'storePromptsInSession()' for details).
     * 
     * The caller of this method should check whether the map contains any
     * entries (it may have none!)
     * 
     * @return all  input prompts for current spd user submitted.
     */
     protected Map<String, Object> getPromptsFromSession(){
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map)getRequest().getSession().getAttribute(LAST_PROMPT_PREFIX + getSpdLocation());
        
        if (map == null){
            // Create an empty map to honor return of a non null map
            
            map = new HashMap<String, Object>();
        }
        return map;
        
    }
    
    /**
     * Debug environment flag that prefixes translated strings with the language and a pseudo-localization marker.
     */
    private static boolean c_usePseudo = (System.getProperty("com.qualara.language.debugMode") != null);

    /**
     * Generic logger for this container.
     */
    private static Logger c_logger = Logger.getLogger(SpdActionBase.class);
        

    /**
     * @return {@link ServerConnection}
     */
    protected ServerConnection getStatisticsServerConnection() throws Exception {
         ServerConnectionUtil serverConnUtil = new ServerConnectionUtil(i_request);
         return serverConnUtil.getStatisticsServerConnection();
    }
}
