package com.qualara.peb.svws;

/**
 * This interface lists constants used in the application.
 */
public interface IConstants {
	
	// URLs to the various jsps that get displayed
	final String URL_PAGE_MAIN = "/jsp/com/qualara/peb/svws/Main.jsp"; //$NON-NLS-1$
	/**
	 * Interface fields are implicitly public static final compile-time constants, so each value is
	 * copied into the classes that use it. Changing one means recompiling those classes, not just
	 * this file. All JSP paths share one folder prefix, so relocating the pages touches every
	 * entry here.
	 */
	final String URL_PAGE_ERR = "/jsp/com/qualara/peb/svws/Error.jsp"; //$NON-NLS-1$
	final String URL_PAGE_MESSAGE = "/jsp/com/qualara/peb/svws/Message.jsp"; //$NON-NLS-1$
	final String URL_PAGE_PRINTERFRIENDLY = "/jsp/com/qualara/peb/svws/PrinterFriendly.jsp"; //$NON-NLS-1$
	final String URL_PAGE_INTERACTIVE_TABLE = "/jsp/com/qualara/peb/svws/InteractiveTable.jsp"; //$NON-NLS-1$
	final String URL_PAGE_VIEW_MGMT = "/jsp/com/qualara/peb/svws/ViewManagement.jsp"; //$NON-NLS-1$
	
	// actions - these names represent the action names used in forms to identify specific actions
	final String ACTION_NAME_DOWNLOAD = "DownloadAction"; //$NON-NLS-1$
	/**
	 * Each value must equal the literal a form submits. Several constant names differ from their
	 * values (ACTION_NAME_SELECTTABLE is "TableListAction", ACTION_NAME_RUNSPSSB has no "Action"
	 * suffix), so search by value as well as by name before renaming.
	 */
	final String ACTION_NAME_DOWNLOADSELECTED = "DownloadSelectedAction"; //$NON-NLS-1$
	final String ACTION_NAME_LAUNCH = "LaunchAction"; //$NON-NLS-1$
	final String ACTION_NAME_FILEBROWSE = "FileBrowseAction"; //$NON-NLS-1$
	final String ACTION_NAME_VIEW = "ViewAction"; //$NON-NLS-1$
	final String ACTION_NAME_APPLY_ACTION = "ApplyAction"; //$NON-NLS-1$
	final String ACTION_NAME_UNDO_REDO = "UndoRedoAction"; //$NON-NLS-1$
	final String ACTION_NAME_VIEW_MGMT = "ViewManagementAction"; //$NON-NLS-1$
	final String ACTION_NAME_RUNSPSSB = "RunSPSSB"; //$NON-NLS-1$
	final String ACTION_NAME_SELECTTABLE = "TableListAction"; //$NON-NLS-1$
	final String ACTION_NAME_DYNAMICLIST = "DynamicListAction"; //$NON-NLS-1$
	final String ACTION_NAME_DISPLAYRESULTS = "DisplayResults"; //$NON-NLS-1$
	final String ACTION_NAME_EXECUTION_COMPLETE = "ExecutionComplete"; //$NON-NLS-1$
	final String ACTION_NAME_STORE_OUTPUT = "StoreOutputAction"; //$NON-NLS-1$
	
	// parameter names
	final String CONSUMER_APPCONTEXT = "containingApplicationContext"; //$NON-NLS-1$
	final String CONSUMER_EMAIL = "consumerUIEmail"; //$NON-NLS-1$
	
	final String SELECTED_RESOURCE = "selectedResourceId"; //$NON-NLS-1$
	final String SELECTED_VERSION = "selectedVersionId"; //$NON-NLS-1$
	final String SELECTED_ITEMS = "selectedItems"; //$NON-NLS-1$
	
	final String PROMPTSTATE = "PROMPTSTATE"; //$NON-NLS-1$
	final String WAITSTATE = "WAITSTATE"; //$NON-NLS-1$
	
	final String OUTPUTTYPE = "OUTPUTTYPE"; //$NON-NLS-1$
	final String FRAGMENT = "fragment"; //$NON-NLS-1$
	
	final String ID = "id"; //$NON-NLS-1$
	final String VERSION = "version"; //$NON-NLS-1$
	final String LOCATION_URI = "uriLocation"; //$NON-NLS-1$
	final String EXECUTION_ROOT_DIRECTORY = "executionRootDirectory"; //$NON-NLS-1$
	final String PART_ID = "partId"; //$NON-NLS-1$
	final String REQUEST_TYPE = "requestType"; //$NON-NLS-1$
    final String CSV = "csv"; //$NON-NLS-1$
    final String XLS = "xls"; //$NON-NLS-1$
    final String RTF = "rtf"; //$NON-NLS-1$
    final String HTML = "html"; //$NON-NLS-1$
    final String PDF = "pdf"; //$NON-NLS-1$
    final String IMAGE = "image"; //$NON-NLS-1$
    final String PNG = "png"; //$NON-NLS-1$
    final String TXT = "txt"; //$NON-NLS-1$
    final String SPW = "spw"; //$NON-NLS-1$
    
    final String NAME = "name"; // view tag (name/type pair) //$NON-NLS-1$
	final String TYPE = "type"; // view tag (name/type pair) //$NON-NLS-1$
	final String DESC = "description"; //$NON-NLS-1$
	final String OLD_NAME = "oldname"; //$NON-NLS-1$
	final String PREF_CHANGE_DISPLAY_VAR = "preferenceChange_displayVariable"; //$NON-NLS-1$
	final String PREF_CHANGE_SORT_VAR = "preferenceChange_sortVariable"; //$NON-NLS-1$
    
    final String TYPE_UPDATE = "update"; //$NON-NLS-1$
	final String TYPE_DELETE = "delete"; //$NON-NLS-1$
	final String TYPE_POPUP = "popup"; //$NON-NLS-1$
	final String TYPE_EDIT = "edit"; //$NON-NLS-1$
	final String TYPE_JUMP = "jump"; //$NON-NLS-1$
	
	// display names for default and new view
	final String UI_DEFAULT_VIEW = "-default view-"; //$NON-NLS-1$
	final String UI_NEW_VIEW = "-new view-"; //$NON-NLS-1$
	
	// session objects
	final String REPOSITORY_SESSION_OBJECT = "repository"; //$NON-NLS-1$
	/**
	 * Keys must stay distinct from one another and from any other attribute kept in the same
	 * session, since storing under an existing key replaces the earlier object.
	 */
	final String USERNAME_SESSION_OBJECT = "username"; //$NON-NLS-1$
	final String PASSWORD_SESSION_OBJECT = "password"; //$NON-NLS-1$
	final String VIEWER_INSTANCE_SESSION_OBJECT = "VIEWER_INSTANCE_SESSION_OBJECT"; //$NON-NLS-1$
	
	// bean and parameter names
	final String MAIN_BEAN = "main"; //$NON-NLS-1$
	final String TABLE_VIEWER_BEAN = "tableviewer"; //$NON-NLS-1$
	final String VIEW_MGMT_BEAN = "viewmgmt"; //$NON-NLS-1$
	final String MESSAGE_BEAN = "message"; //$NON-NLS-1$
	final String PRINTERFRIENDLY_BEAN = "printerfriendly"; //$NON-NLS-1$
	final String PNAME_UNDO_REDO = "undoRedo"; //$NON-NLS-1$
	
	// mime types
	final String HTML_MIME = "text/html;charset=UTF-8"; //$NON-NLS-1$
	/**
	 * Unlike HTML_MIME, which carries a UTF-8 charset parameter, the binary types are bare types
	 * with no charset.
	 */
	final String PNG_MIME = "image/png"; //$NON-NLS-1$
	final String SPW_MIME_TYPE = "application/x-vnd.spss-statistics-publish"; //$NON-NLS-1$
	
	/**
	 * Controls the visibility of the outline view. Possible values are <i>true/false</i>.
	 */
	final String SVWPROP_SHOW_OUTLINE = "showOutline"; //$NON-NLS-1$
	
	/**
	 * Controls whether pivot features are available in the viewer. Possible values are
	 * <i>true/false</i>.
	 */
	final String SVWPROP_ALLOW_PIVOTING = "allowPivoting"; //$NON-NLS-1$
	
	/**
	 * Controls the availability of the printer-friendly option.
	 * Possible values are <i>true/false</i>.
	 */
	final String SVWPROP_ALLOW_PRINTER_FRIENDLY = "allowPrinterFriendly"; //$NON-NLS-1$
	
	/**
	 * Controls the availability of downloads.  Possible
	 * values are <i>true/false</i>.
	 */
	final String SVWPROP_ALLOW_DOWNLOAD="allowDownload";//$NON-NLS-1$
	
	/**
	 * Controls the visibility and availability of the log view.  Possible values are <i>true/false</i>.
	 */
	final String SVWPROP_SHOW_LOG = "showLogs";//$NON-NLS-1$
	
	/**
	 * Controls the visibility and availability of the note view.  Possible values are <i>true/false</i>.
	 */
	final String SVWPROP_SHOW_NOTES = "showNotes";//$NON-NLS-1$
}
