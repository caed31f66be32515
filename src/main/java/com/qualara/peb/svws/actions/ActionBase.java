package com.qualara.peb.svws.actions;

import com.qualara.er.util.ERLogger;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.util.ServerConnectionUtil;
import com.qualara.peb.svws.IConstants;
import com.qualara.peb.svws.beans.Message;
import com.qualara.peb.svws.beans.ViewerInstance;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.peb.svws.engine.SVWSData;
import com.qualara.peb.svws.engine.SVWSDataItem;
import com.qualara.peb.svws.util.DumpVizml;
import com.qualara.peb.svws.util.Outliner;
import com.qualara.peb.svws.util.PagedUndoRedoStack;
import com.qualara.security.http.HttpSecurityUtil;
import com.qualara.security.token.SecurityToken;
import com.qualara.vis.Source;
import com.qualara.vis.Visualization;
import com.qualara.vis.specification.VisualizationSpecification;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.AttributedString;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract Action for use in the Statistics Viewer WebService
 * This is the base class for the Activies used in the
 * Statistics Viewer WebService.
 */
public abstract class ActionBase implements IConstants
{

	/**
	 * Shared by every action instance; all error and warning paths below write through it. It
	 * starts as the base class's logger, since actions without a constructor of their own (the
	 * downloads) never set it.
	 */
	static ERLogger cv_logger = new ERLogger(ActionBase.class.getName());

	/**
	 * Request associated with this action instance.
	 */
	private HttpServletRequest i_request = null;


	/**
	 * Parameter Map associated with this request.
	 */
	Map<String,String[]> i_paramMap = null;

	/** host */
	String i_host = "localhost";
	/** port of the application server */
	int    i_port = 8080;
	/** URL scheme of the web application context. */
	String i_scheme="http";

	/** Handle to the viz data managed by the SVWS. */
	SVWSDataItem i_svwsItem;

	/** Set when processInit has shown an error; the action stops. */
	boolean i_initFailed = false;

	/**
	 * Type of request:
	 * valid values are:
	 * image - request for an image rendering of the visulization
	 * html  - request for the HTML markup of the viz.
	 */
	String i_requestType;

	/** Resource bundle associated with this Action */
	I18nText i_i18n;

	/** URI of the object this action is dealing with */
	URI i_uri;

	/** Resolves the content of the URI for this request. */
	ContentResolver i_contentResolver;

	/** text encoding used during html generation.*/
	String i_encoding="UTF-8";

	/** language used for report text */
	String i_locale="en";


	Outliner i_outliner = null;

	/** Undo-Redo Stack.  A visualization can be applied to a visualization management web 
	 * service and the user can navigate between multiple paged versions of the visualization.
	 * Server maintains undo-redo stack so that visualizations can be undone or redome. */
	PagedUndoRedoStack i_stack = null;



	/** Flag to show a pseudo translation alogn with the default translation */
	private static boolean  c_usePseudo;

	static {
		// Runs once when the class is loaded, before any action can be created.
		ServerConnectionUtil.setStatisticsEnvironment();
		// Read once at class load, so setting the property later has no effect. Only its presence
		// counts: any value, including an empty one, turns pseudo translation on.
		c_usePseudo = (System.getProperty("com.qualara.language.debugMode") != null);
	}

	/**
	 * Create an Action instance of the specified type.
	 * Subclasses must register their instances here.
	 * @param actionName
	 * @return
	 * @throws Exception
	 */
	public static ActionBase  createAction(String actionName) throws Exception {
		// Names must match exactly, case included. A null name raises a checked Exception, while
		// an unknown name raises an unchecked UnsupportedOperationException. Each call returns a
		// new instance, so the per-request fields are never shared between requests.
		ActionBase action=null;
		if (actionName==null)
			throw new Exception("No Action Type is specified.");
		if (actionName.equals("LaunchAction"))
			action=new LaunchAction();
		else if (actionName.equals("ViewAction"))
			action=new ViewAction();
		else if (actionName.equals("ApplyAction"))
			action=new ApplyAction();
		else if (actionName.equals("UndoRedoAction"))
			action = new UndoRedoAction();
		else if (actionName.equals("ViewManagementAction"))
			action = new ViewManagementAction();
		else if (actionName.equals("DownloadAction")) 
			action = new DownloadAction();	
		else if (actionName.equals("DownloadSelectedAction")) 
			action = new DownloadSelectedAction();
		else
			throw new UnsupportedOperationException("Unsupported Action type specified.");
		return action;
	}

	/**
	 * Set the parameter name to parameter value pairs.
	 * @param paramMap
	 */
	public void setParameterMap(Map<String, String[]> paramMap)
	{
		i_paramMap = paramMap;
	}


	private ServletContext i_context;
	protected ServletContext getServletContext()
	{
		return i_context;
	}

	private void setServletContext(ServletContext context)
	{
		i_context = context;
	}
	



    /**
     * The process method is the main entry point into any action. It's role is to initialize the instance state
     * and dispatch to the action-specific processing in performAction.
     *
     * Any unanticipated error is logged and reported back through the message page.
     *
     * @param request request for this invocation
     * @param response response for this invocation
     */
    public final void process(HttpServletRequest request, HttpServletResponse response, ServletContext context )
    throws ServletException, IOException
    {		
    	// Set before the try so that getTranslation and the download option builders can still
    	// reach the request if initialisation fails.
    	i_request = request;
        try
        {
        	
			Map<String,String[]> paramMap=request.getParameterMap();
			setParameterMap(paramMap);
			setServletContext(context);
			i_i18n = StringWorks.getI18nText(request);

			String uriString = ActionUtils.getURI(request);

			if (uriString == null) {
				String message=i_i18n.get("svws/errorMissingReqParam")+" "+"uriLocation"+"="+uriString;
				cv_logger.logEntry(message);
			}

			// These replace the field defaults, so absolute URLs built later point back at the
			// scheme, host and port the client used.
			i_host = request.getServerName();
			i_port = request.getServerPort();
			i_scheme = request.getScheme();
			
			// processInit must run first, because subclasses rely on i_uri, i_svwsItem and
			// i_stack. processInit reports its own failures through sendError and returns;
			// performAction is then not called once an error has been shown.
			processInit(request,response);
			if (!i_initFailed)
				performAction(request,response);
		}
        
		catch (Throwable t) {
			// Any unanticipated errors should be caught and an a generic message just sent back
			// both to the log and to the console.
			String messageStr="A server action error occurred.";
			// Errors are caught here as well as exceptions. The message page is shown only if the
			// response is not yet committed (see forwardToURL).
			cv_logger.logError(messageStr,t);

			// Send back a default message response
			Message message=new Message();
			message.setId(i_svwsItem == null ? "" : ""+i_svwsItem.getPartID());
			message.setMessage(messageStr);
			message.setDetails(getStackTrace(t).toString());
			message.setIsFramed(false);

			sendMessageResponse(request,response,message);
		}

	}



	/**
	 * Initialize the instance state for this activity as part of the startup for this Servlet activity.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void processInit(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{

		i_locale   = request.getLocale().getLanguage();
		// A missing requestType means html. sendError writes no body for any type other than image
		// or html.
		i_requestType = getParam("requestType");
		if (i_requestType==null)
			i_requestType="html";

		try {

			i_uri = getUri(request);
			i_contentResolver = getContentResolver(request);
			SVWSData svwsData = getSvwsData(request);

			if (svwsData!=null){
				// A missing or empty partId throws from getPartId. A non-numeric one throws
				// NumberFormatException. Both are caught below and reported through sendError.
				i_svwsItem = svwsData.getDataItem(Integer.parseInt(getPartId()));
				if (i_svwsItem==null) {
					i_initFailed = true;
					sendError( response,i_i18n.get("svws/errorNoDataInvalidPartID"), i_requestType);
					return;
				}
				
				//we don't want to iterate through the visulization if it is an hidden object / not browsable .
				if( !i_svwsItem.isLightWeight() ){
					
					VisualizationSpecification vizSpec = i_svwsItem.getVisualizationSpecification();
					if(vizSpec!=null)
						vizSpec.setLocale(request.getLocale());
				}
			}

			// After the svwsItem has been obtained, now create the viewer instance so that we can obtain a per instance undo stack
			ViewerInstance viewerInstance = getViewerInstance(request);
			// Copies the viewer options into the session's viewer instance before its undo stacks
			// are read.
			populateViewerInstanceProperties(viewerInstance, svwsData);

			// Each visualization on the page will have an undo stack. 
			HashMap<Integer,PagedUndoRedoStack> stackMap =viewerInstance.getUndoRedoMap();
			// Stacks are keyed by part id inside a viewer instance, which is per session and URI.
			// Each part of a document therefore keeps its own history across requests.
			i_stack =stackMap.get(i_svwsItem.getPartID());
			// Created lazily on the first request for a part.
			if (i_stack==null){
				i_stack =new PagedUndoRedoStack();
				stackMap.put(i_svwsItem.getPartID(),i_stack);
			}

		} catch (Exception e) {

			// prevent double wrapping of exceptions and send a nice message back to end-user.
			String error = i_i18n.get("svws/errorException");
			cv_logger.logError(error,e);
			// The action stops once the error is shown. sendError shows it only for html and image
			// requests, so a download goes on to its own error message; view management without a
			// partId lists all views of the document.
			i_initFailed = ("html".equalsIgnoreCase(i_requestType) || "image".equalsIgnoreCase(i_requestType))
					&& (getParam("partId") != null || !(this instanceof ViewManagementAction));
			sendError( response, error + " " + e.getLocalizedMessage(), i_requestType);

		}
	}


	/**
	 * Get the URI parameter.  Effectively, the URI uniquely identifies the data 
	 * contents.
	 * @param request the HttpServletRequest
	 */
	protected URI getUri(HttpServletRequest request) throws ServletException {

		// A missing URI and an empty one get different messages. ActionUtils.getURI returns ""
		// when neither uriLocation nor selectedResourceId is given.
		String uriString = ActionUtils.getURI(request);
		URI uri = null;

		if (uriString == null) {
			String message=i_i18n.get("svws/errorMissingReqParam")+" "+"uriLocation"+"="+uriString+" ";
			cv_logger.logEntry(message);
			throw new ServletException(message);
		}
		if (uriString.length()==0){
			String error = i_i18n.get("svws/errorZeroLenURI");
			cv_logger.logEntry(error);
			throw new ServletException(error);
		}
		try {
			// The URI is parsed strictly. A syntax error is logged and rethrown as
			// ServletException with the parser's message appended.
			uri = new URI(uriString);
		} catch (URISyntaxException e) {
			String error = i_i18n.get("svws/errorException");			
			cv_logger.logError(error,e);
			throw new ServletException(error+" "+e.getLocalizedMessage());
		}

		return uri;
	}

	/**
	 * Null and empty values are reported with different messages. The value is returned untrimmed
	 * and is not checked to be numeric.
	 */
	private String getPartId() throws Exception {
		String errorMessage;
		String partId = getParam("partId");
		if (partId == null || partId.length()==0){
			if (partId==null)
				errorMessage=i_i18n.get("svws/errorMissingReqParam")+" "+"partId"+"="+partId;
			else
				errorMessage=i_i18n.get("svws/errorZeroLenPartID");
			cv_logger.logEntry(errorMessage);
			throw new Exception(errorMessage);
		} else {
			return partId;
		}
	}

	/**
	 * This invokes the Action defined in this request.
	 * Sub-implementations provide action-specific processing.
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	boolean performAction(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		// override in concrete classes as appropiate
		return true;
	}

	/**
	 * Send an error to the browser/client, either as a png image or as html markup,
	 * depending on the request type.
	 * @param errorMessage
	 * @param reqType
	 */
	void sendError(HttpServletResponse response, String errorMessage, String reqType)throws IOException {
		if (reqType==null)
			reqType="html";

		// Image errors come back as a 200x100 PNG so that an img element still shows something.
		// Text that wraps past 100 pixels is cut off.
		if ("image".equalsIgnoreCase(reqType)){
			response.setContentType("image/png");
			int width=200;
			int height=100;

			BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

			AttributedString paragraphText = new AttributedString(errorMessage);
			// Identity transform, antialiased, with fractional metrics.
			LineBreakMeasurer lineBreaker = new LineBreakMeasurer(paragraphText.getIterator(), new FontRenderContext(null,true,true));

			Graphics2D g2d= img.createGraphics();
			g2d.setBackground(Color.WHITE);
			g2d.fillRect(0, 0,width,height);
			g2d.setPaint(Color.RED);
			float yPos=0;
			float xPos=0;
			TextLayout layout;
			// Each layout holds at most one 200-pixel line. The loop ends when the text is used
			// up.
			while ((layout=lineBreaker.nextLayout(width))!=null){
				// The baseline sits one ascent below the running y, so the first line starts at
				// the top edge.
				yPos+=layout.getAscent();
				layout.draw(g2d, xPos,yPos);
				yPos+=layout.getDescent()+layout.getLeading();
			}

			try {
				// A write failure is only logged; the PNG content type has already been set.
				ImageIO.write(img, "png",response.getOutputStream());
			} catch (IOException ioe) {
				cv_logger.logError(i_i18n.get("svws/errorUnableGenerateErrImage"),ioe);
			}
		} else if ("html".equalsIgnoreCase(reqType)){
			response.setContentType("text/html;charset=UTF-8");
			// Escaped because the message can carry exception text.
			response.getWriter().println("<b>"+escapeHtml(errorMessage)+"</b>");
		}
	}

	/** Escape markup characters so that the text is shown literally in html. */
	private static String escapeHtml(String text) {
		if (text==null)
			return null;
		// & has to be replaced first, or the & of the entities made afterwards would be escaped
		// again. For example "<a>" becomes "&lt;a&gt;" rather than "&amp;lt;a&amp;gt;".
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}


	/**
	 * A null source collection adds nothing.
	 */
	protected void addDataSources(Visualization vis) throws IOException {
		Collection<? extends Source> dataSources = i_svwsItem.getVisDataSources();
		if (dataSources != null) {
			for (Source source:dataSources) {
				vis.addUserSource(source);
			}
		}
	}


	/** Flags if this Action is to be recorded. */
	boolean  isRecording(){ return true;}


	/**
	 * Set the host
	 * @param host
	 */
	void setHost(String host){
		i_host = host;
	}

	void setPort(int port){
		i_port = port;
	}

	void setUri(URI uri){
		i_uri = uri;
	}

	void setSvwsItem(SVWSDataItem item){
		i_svwsItem=item;
	}

	/**
	 * Returns the parameter value as a string of the named parameter.
	 * If multiple values for the parameter are encountered, the first value
	 * is returned.
	 * @param paramName
	 * @return the parameter value as a string. If none, then null is returned.
	 */
	protected String getParam(String paramName) {
		// Requires setParameterMap to have run; process does this first. Only the first value of a
		// repeated parameter is used.
		return (i_paramMap.get(paramName) == null) ? null : i_paramMap.get(paramName)[0];
	}
	protected void setSessionAttribute(HttpServletRequest request, String name, Object obj) {
		request.getSession().setAttribute(name, obj);
	}

	protected boolean getBooleanSessionAttribute(HttpServletRequest request, String name) {
		// The attribute must be stored as a String. A missing attribute, or anything other than
		// "true" in any case, gives false.
		String str = (String)request.getSession().getAttribute(name);
		return Boolean.parseBoolean(str);
	}


	/**
	 * Invoke the forwarding destinationPage as part of processing the requestin this action.
	 * The destinationPage can be a JSP too.
	 * @param request
	 * @param response
	 * @param destinationPage
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void forwardToURL(HttpServletRequest request,HttpServletResponse response,String destinationPage) throws ServletException, IOException {
		// Forwarding a committed response would throw IllegalStateException. In that case nothing
		// is sent.
		if (!response.isCommitted()){
			RequestDispatcher dispatcher=getServletContext().getRequestDispatcher(destinationPage);
			dispatcher.forward(request,response);
		}
	}
	StringWriter getStackTrace(Throwable throwable){
		// Convert the inner stack trace to a string to stash in the details
		StringWriter stackTrace = new StringWriter();
		PrintWriter pw = new PrintWriter(stackTrace);
		throwable.printStackTrace(pw);
		return stackTrace;
	}

	void sendMessageResponse(HttpServletRequest request,HttpServletResponse response,Message message) throws ServletException, IOException {
		request.setAttribute("message",message);
		forwardToURL(request,response,"/jsp/com/qualara/peb/svws/Message.jsp");
	}

	/**
	 * Relative to the server root, unlike getViewMgmtUrl, which is absolute.
	 */
	protected  String getViewUrl(){ return "/statistics-portal/view";}

	/**
	 * The port is always written, even when it is the scheme's default.
	 */
	protected  String getViewMgmtUrl(){ return i_scheme+"://"+i_host+":"+i_port+"/statistics-portal/viewmgmt";}


	Message populateMessage(String msg, String details) {
		Message message = new Message();
		message.setId("" + i_svwsItem.getPartID());
		message.setMessage(msg);
		message.setDetails(details);
		// framed and fragment are set only when the parameter is present; otherwise the Message
		// keeps its own values.
		if (getParam("framed") != null)
			message.setIsFramed((Boolean.parseBoolean(getParam("framed"))));
		if (getParam("fragment") != null)
			message.setIsFragment((Boolean.parseBoolean(getParam("fragment"))));
		return message;
	}

	/**
	 * Obtain a ViewerInstance.  If none exists in the session for the request URI,
	 * a new one will be created and stored in the session.
	 * @return
	 */
	protected ViewerInstance getViewerInstance(HttpServletRequest request) throws IOException, ServletException{
		ViewerInstance viewerInstance=null;

		String viewerInstanceKey = createViewerInstanceKey(request);
		// One instance per session and document URI.
		if (request.getSession().getAttribute(viewerInstanceKey) == null){
			viewerInstance = new ViewerInstance();
			request.getSession().setAttribute(viewerInstanceKey,viewerInstance);
			//Set the Viz Xml Path to be used for diagnostic purpose.
			if(request.getSession().getAttribute("vis.complete.visualization.directory") == null) {
				request.getSession().setAttribute("vis.complete.visualization.directory", DumpVizml.getVizDirPath());
			}
		} else {
			viewerInstance = (ViewerInstance)request.getSession().getAttribute(viewerInstanceKey);
		}
		return viewerInstance;
	}


	protected String createViewerInstanceKey(HttpServletRequest request) throws ServletException {
		// Calls getUri again, so it throws when the URI is missing. URIs that differ in any part,
		// such as the version fragment, get separate viewer instances.
		String uri = getUri(request).toString();
		return "VIEWER_INSTANCE_SESSION_OBJECT_"+uri ;
	}

	/**
	 * Obtain the security token object from the request through HttpSecurityUtil.
	 * @param request HttpServletRequest
	 * @return SecurityToken
	 * @throws ServletException if no security token is available
	 */
	protected SecurityToken getSecurityToken(HttpServletRequest request) throws IOException, ServletException{

		// A missing token stops the request with ServletException.
		SecurityToken securityToken=HttpSecurityUtil.getSecurityToken(request);
		if (securityToken==null){
			String message = i_i18n.get("svws/errorMissingLogonCredential");			
			cv_logger.logEntry(message);
			throw new ServletException(message);
		}

		return securityToken;	
	}


	/**
	 * Get the ContentResolver to be used for the request
	 * @param request
	 * @throws ServletException
	 * @throws IOException
	 * @return a ContentResolver
	 */
	protected ContentResolver getContentResolver(HttpServletRequest request)throws ServletException, IOException {
		// One resolver per session, built with the token of the first request. Later requests
		// reuse it without reading their own token.
		ContentResolver impl = (ContentResolver)
				request.getSession().getAttribute("repository");
		if (impl ==null){
			impl = new ContentResolver(getSecurityToken(request));
			request.getSession().setAttribute("repository",impl);

		}
		return impl;
	}



	/**
	 * Precedence is the manifest value, then the request parameter, then the default. For example,
	 * if the manifest has no allowDownload and the request has allowDownload=false, the result is
	 * "false".
	 */
	protected String getViewerProperty(String option, Properties manifestViewerProps, String defaultValue) {
		String optionValue = manifestViewerProps.getProperty(option);
		if(optionValue == null)
			optionValue = getParam(option);
		if(optionValue == null)
			optionValue = defaultValue;
		return optionValue;	
	}

	
	protected void populateViewerInstanceProperties(ViewerInstance viewerInstance, SVWSData data) {
	    
		
		Properties manifestViewerProps = data.getViewerProperties();  
		
		
		
		String defaultValue = Boolean.TRUE.toString();
		// The default is the instance's current value, so a choice made on an earlier request
		// sticks when neither the manifest nor the request gives one. On a fresh instance the
		// allow options and showOutline default to true, and showLogs and showNotes to false.
		defaultValue = viewerInstance.getProperties().getProperty("allowDownload", Boolean.TRUE.toString());
		String value = getViewerProperty("allowDownload", manifestViewerProps, defaultValue);
		viewerInstance.getProperties().setProperty("allowDownload", value);
		
		defaultValue = viewerInstance.getProperties().getProperty("allowPivoting", Boolean.TRUE.toString());
		value = getViewerProperty("allowPivoting", manifestViewerProps, defaultValue);
		viewerInstance.getProperties().setProperty("allowPivoting", value);
		
		defaultValue = viewerInstance.getProperties().getProperty("allowPrinterFriendly", Boolean.TRUE.toString());
		value = getViewerProperty("allowPrinterFriendly", manifestViewerProps, defaultValue);
		viewerInstance.getProperties().setProperty("allowPrinterFriendly", value);
		
		defaultValue = viewerInstance.getProperties().getProperty("showLogs", Boolean.FALSE.toString());
		value = getViewerProperty("showLogs", manifestViewerProps, defaultValue);
		viewerInstance.getProperties().setProperty("showLogs", value);
		// Every item labelled Log, in any case, is shown or hidden according to showLogs. Each
		// item's label must be non-null.
		for( SVWSDataItem svwsItem: data.getAllDataItems() ){
			if( svwsItem.getLabel().equalsIgnoreCase("Log") ){
				svwsItem.setVisible(Boolean.parseBoolean(value));
			}
		}
		
		
		defaultValue = viewerInstance.getProperties().getProperty("showNotes", Boolean.FALSE.toString());
		value = getViewerProperty("showNotes", manifestViewerProps, defaultValue);
		viewerInstance.getProperties().setProperty("showNotes", value);
		
		defaultValue = viewerInstance.getProperties().getProperty("showOutline", Boolean.TRUE.toString());
		value = getViewerProperty("showOutline", manifestViewerProps, defaultValue);
		viewerInstance.getProperties().setProperty("showOutline", value);
	}

	/**
	 * Get the visualization and analytic data for the URI of the request.
	 * @param request the request
	 * @throws IllegalArgumentException if no data is found for the URI
	 */
	protected SVWSData getSvwsData(HttpServletRequest request) throws Exception{
		// Returns null as an IllegalArgumentException, which processInit catches and reports.
		SVWSData data = getContentResolver(request).getObject(getUri(request));
		if(data==null)
			throw new IllegalArgumentException("Invalid URI: " +getUri(request));
		return data;
	}


	/**
	 * Generate an HTML &lt;img&gt; tag for inclusion in the HTML body.
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	String getImageTag(SVWSDataItem svwsItem) throws ServletException,IOException {
		String uriLocation=i_uri.toString();
		try {
			// Encoded so the URI survives as a single query value, e.g. "spsscr:/?id=7" becomes
			// "spsscr%3A%2F%3Fid%3D7". If encoding fails, the raw URI is used.
			uriLocation=URLEncoder.encode(uriLocation,i_encoding);
		} catch (Throwable t) {}
		// Points back at the view action with requestType=image, so failures while rendering come
		// back as a PNG.
		String imgTag=i_scheme+"://"+i_host+":"+i_port
		+"/statistics-portal/view?partId="+svwsItem.getPartID()+"&"+
		"requestType"+"="+"image"+"&uriLocation="+uriLocation;
		imgTag="<img src=\""+imgTag+"\">";

		return addDownloadImageOption(imgTag, svwsItem);
	}
	
	String getTextMarkup (SVWSDataItem svwsItem) throws Exception{
		String resultHTML = "<table><tr>";
		
		
		String onclick = "";
		// If translation fails, onclick stays empty and the icon is shown with no handler.
		try {
			onclick="onclick=\"onTextExport(event, '"+svwsItem.getPartID() + "')\"  alt=\""+
			getTranslation("svws/action/downloadAs/tip")+"\" title=\""+getTranslation("svws/action/downloadAs/tip")+"\""; 
		} catch (Throwable t) {}
		
		
		boolean allowDownload = true;
		// With no request recorded, downloads are allowed.
		if(i_request!=null){
			
			ViewerInstance viewerInstance = getViewerInstance(i_request);	
			allowDownload =viewerInstance.getBooleanProperty("allowDownload");
		}
		
		if(allowDownload){
			//Get the download as text option. 
			resultHTML += "<td nowrap valign=\"top\" class=\"objectframe\">";
			resultHTML += "<table border=\"0\" cellspacing=\"4\" cellpadding=\"0\" class=\"printNone\">";		
			resultHTML += "<tr><td>&nbsp;";
			resultHTML += "<img src=\"images/export-16.png\" "+onclick+" width=\"16\" height=\"16\" border=\"0\">";				
			resultHTML += "</td></tr></table>";
			resultHTML += "</td>";
		}
		
		// The item markup is inserted unescaped because it is HTML already.
		resultHTML += "<td>"+svwsItem.getMarkupAsString()+"</td></tr></table>";
		
		return resultHTML;
	}

	String whitespace(String content) {

		// Puts a cell holding one non-breaking space in front of the content.
		String resultHTML = "<table><tr><td>&nbsp;</td><td>";
		resultHTML += content;
		resultHTML += "</td></tr></table>";
		return resultHTML;
	}

	
	
	
	
	/**
	 * Same layout as getTextMarkup, except for cellspacing 2 and an extra empty row above the
	 * icon.
	 */
	String addDownloadImageOption(String content, SVWSDataItem svwsItem) throws ServletException,IOException {
		//Get the download as image option. 
		String resultHTML = "<table><tr>";
		
		
		String onclick = "";
		try {
			onclick="onclick=\"onImageExport(event, '"+svwsItem.getPartID() + "', '" + svwsItem.getType() + "')\"  alt=\""+
			getTranslation("svws/action/downloadAsPNG/tip")+"\" title=\""+getTranslation("svws/action/downloadAsPNG/tip")+"\""; 
		} catch (Throwable t) {}
		
		
		boolean allowDownload = true;
		if(i_request!=null){
			
			ViewerInstance viewerInstance = getViewerInstance(i_request);	
			allowDownload =viewerInstance.getBooleanProperty("allowDownload");
		}
		
		if(allowDownload) {
			
			
			resultHTML += "<td nowrap valign=\"top\" class=\"objectframe\">";
			resultHTML += "<table border=\"0\" cellspacing=\"2\" cellpadding=\"0\" class=\"printNone\">";
			resultHTML += "<tr><td>&nbsp;</td></tr>";
			resultHTML += "<tr><td>&nbsp;";
			resultHTML += "<img src=\"images/export-16.png\" "+onclick+" width=\"16\" height=\"16\" border=\"0\">";				
			resultHTML += "</td></tr></table>";
			resultHTML += "</td>";
		}
			resultHTML += "<td>";
		resultHTML += content;
		resultHTML += "</td></tr></table>";
		return resultHTML;
	}
	
	
	
	
	 
	public String getTranslation( String key ) {
		// A result equal to the key is treated as a missing resource and logged, but it is still
		// returned.
		String value = i_i18n.get(key);
		// Pass key name to catch calls to wrong place. 
		if( value.equals(key) )
			cv_logger.logWarn("Translation resource not found for " +key);
		if (c_usePseudo)
			value = i_request.getLocale().getLanguage() +"\u5040 " + value;
		return value;
	}
}
