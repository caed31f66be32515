/*
 * Submits a statistics job for the loaded SPD dialog and then shows the user either the results
 * action or a wait page. The request's parameters are merged with the SPD properties and the
 * active dataset's URI and table, and all of them go to an SPDExecutor. The session keeps a
 * DATASET<n> id that moves up each time the dataset is flagged as changed, so the executor either
 * loads a new dataset or reuses the one from the last run. The code relies on
 * SpdActionBase.doProcess having already set the request, translations, SPD data and content
 * resolver.
 */
package com.qualara.peb.spd.actions;

import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.engine.SPDExecutor;

import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles running the statistics job, reached through the base class's processSpdRequest hook.
 */
public class RunSPSSBAction extends SpdActionBase {

	@Override
	protected void processSpdRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// A PROMPTSTATE of "1" marks a request made while prompting for an object, so the stored
		// prompts from the last real run are kept. Any other value, or none, replaces them.
		String promptState = request.getParameter("PROMPTSTATE");
		
		// If prompting for an object, input prompts are not stored in session
		if ((promptState == null) || !promptState.equals("1")) {
			//Store the set of prompt parms in the user session
			storePromptsInSession();
		}
		runSPSSB(request, response);
	}

	/**
	 * Handles submission of a request to the statistics server
	 * @param request current servlet request
	 * @param response current servlet response
	 * @throws Exception if any error occurs
	 */
	private void runSPSSB(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The executor gets translations for the request's locale, while error and wait text comes
		// from the base class's getTranslation.
		I18nText i18n = StringWorks.getI18nText(request.getLocale());
		ServerConnection statsConn = getStatisticsServerConnection();
        // With no server connection, a translated error div is written and nothing is submitted or
        // stored.
        if (statsConn == null) {
            String failedServerConnectionMsg = getTranslation("spd/failedServerConnection");
            PrintWriter writer = response.getWriter();

            writer.println("<div id='msg_2' class='spdErrorText'>" + failedServerConnectionMsg + "</div>");
            writer.flush();
            return;
        }
		
		// The maps are merged in this order: request parameters, then SPD properties, then dataset
		// entries. A later source wins on a shared key, so an SPD "output.format" property
		// overrides a request parameter of the same name.
		HashMap<String, Object> allParams = new HashMap<String, Object>(getParameterMap());
		HashMap<String, String> spdProperties = new HashMap<String, String>((java.util.Map) getSpdData().getProperties());
		
		// Add SPD properties to the parameter map.
		allParams.putAll(spdProperties);
		
		// Each value is looked up first as an SPD property, then as a request parameter
		// (activeDataSetURI or activeDataSetTable), then as a session attribute keyed by the
		// property name plus the dataset suffix. It may be null.
		allParams.put(SPDPROP_DATASET_URI, getActiveDataSet());
		allParams.put(SPDPROP_DATASET_DPD_TABLE, getActiveTableName());
		    
		SPDExecutor spdExecutor =
		        new SPDExecutor(getSecurityToken(), i18n, getSpdData() ,getContentResolver() , allParams);
		
		// The directory is created once per session and then reused from the session attribute.
		spdExecutor.setExecutionRootDirectory(getExecutionRootDirectory());
		
		// Determine if this is a different dataset from the last run
		String datasetChanged = (String)request.getSession().getAttribute("isDataSetChange");
		// A missing flag counts as changed, so the first run in a session always starts a new
		// dataset id. The flag is then reset to "false", so later runs reuse that id until
		// something sets the flag back to "true".
		if (datasetChanged == null || (datasetChanged != null && datasetChanged.equals("true"))){
			request.getSession().setAttribute("isDataSetChange", "false");
			int lastId = 0;
			String lastDatasetId = (String)request.getSession().getAttribute("activeDataSetId");
			if (lastDatasetId != null && lastDatasetId.length() > 0){
				// This skips the 7-character "DATASET" prefix written below, so "DATASET3" becomes
				// 3 and then 4. When no id is stored yet, the result is "DATASET0".
				lastId = Integer.parseInt(lastDatasetId.substring(7));
				lastId++;
			}
			String uniqueDatasetId = "DATASET" + lastId;
			request.getSession().setAttribute("activeDataSetId", uniqueDatasetId);
			spdExecutor.setDatasetChanged(uniqueDatasetId);
		} else if (getSpdData().doesDialogDefinitionHaveSourceList()) {
			// Same dataset as the last run: activate the dataset named then
			spdExecutor.setActiveDataset((String)request.getSession().getAttribute("activeDataSetId"));
		}
		
		String completionURL = genCompletionURL(request);
        // The completion URL is passed so the server can call back into this servlet when the work
        // ends. The returned event id is what DisplayResults and the wait page use to track the
        // job.
        String eventID = spdExecutor.submitWork(completionURL);
		String submitURL = "?actionName=DisplayResults&" + "eventID" + "=" + eventID;

        // A WAITSTATE of "1" skips the wait page and forwards straight to DisplayResults inside
        // the same request.
        String waitState = getRequestParameter("WAITSTATE");
        if (waitState != null && waitState.equals("1")) {
            // We will not display the "wait" page, but instead forward to the DisplayResults action
            String forwardURL = getRequest().getServletPath() + submitURL;			
            RequestDispatcher dispatcher = getRequest().getRequestDispatcher(forwardURL);
            dispatcher.forward(getRequest(), response);
        } else {
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            // Passing true adds the hidden My Reports redirect tip to the page.
            writeWaitPage(writer, getTranslation("spd/wait/waitType"), true, eventID, submitURL, request);
            writer.flush();
        }
	}
	
	/**
	 * The URL is built from the local host name and port of the connector that took the request,
	 * not from the Host header. getRequestURI leaves out the query string, so only
	 * actionName=ExecutionComplete is added.
	 */
	private String genCompletionURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getLocalName() + ":"+ request.getLocalPort()
		    + request.getRequestURI() + "?" + "actionName" + "=" + "ExecutionComplete";
	}
	
    /**
     * Writes the "Waiting" page to the specified writer.
     * 
     * @param writer
     *            the target writer
     * @param waitText
     *            wait message
     * @param myJobs
     *            whether or not to include display for myReports redirect
     * @param eventID
     *            the string to be returned by the server as the identifying event the server should wait on
     * @param submitURL
     *            the URL the wait form is submitted to
     * @param request 
     *      HttpServletRequest
     */
    private void writeWaitPage(PrintWriter writer, String waitText, boolean myJobs, String eventID, String submitURL, HttpServletRequest request) {
        writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        writer.println("<html>");
        writer.println("<head>");

        // A title element is written only for a non-empty dialog title.
        String title = getSpdData().getDialogDefinition().getDialogTitle();
        if (title != null && title.length() > 0) {
            writer.println("<title>");
            writer.println(title);
            writer.println("</title>");
        }
        writer.println("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />");
        String containingAppContext = getSessionAttribute("containingApplicationContext");
        // The CSS and wait-image URLs are rooted at the containing application's context, which
        // initializeSpdEnvironment stored in the session.
        String pebCssPrefix = escapeHtmlAttribute(containingAppContext) + "/css2?file=";
        
        writer.println("<link rel='stylesheet' type='text/css' href='" + pebCssPrefix + "spssStyles.css" + "' ></link>");
        writer.println("<link rel='stylesheet' type='text/css' href='" + getRequest().getContextPath() + "/css/spdStyles.css"
                + "' ></link>");

        writer.println("<script type='text/javascript' src='" + getRequest().getContextPath() + "/js/spdScript.js' ></script>");
        writer.println("<script type='text/javascript' src='" + getRequest().getContextPath() + "/js/spdAjax.js' ></script>");
        writer.println();
        writer.println("</head>");

        // On load the page calls displayPebControls and submits waitform at once. The wait content
        // shows only until the DisplayResults response arrives.
        writer.println("<body class='spdDialog spdWaitBody' onload='{displayPebControls();document.waitform.submit()}'>");
        
        // The form posts to the same DisplayResults query. It carries the SPD location as
        // uriLocation, the parameter the base class reports as missing when absent.
        writer.print("<form name='waitform' method='POST' action='" + submitURL + "'>");
        writer.println("<input type='hidden' name='uriLocation' value='" + escapeHtmlAttribute(getSpdLocation()) + "' />");
        writer.println("</form>");

        // the standard wait page message
        writer.println("<div class='spdWaitHeader'>");
        writer.println(waitText);
        writer.println("<br /><br />");
        writer.println(getTranslation("spd/wait/waitTitle"));
        writer.println("</div><br /><br /><br />");
        
        // The My Reports tip starts hidden with display:none. Client script must reveal it.
        if (myJobs){
            writer.println("<div  id='in_peb_myjobs' style='display:none' >");
        
            writer.println(getTranslation("spd/wait/myJobsRedirectTip") + "&nbsp<a href='#' onclick='javascript:top.gotoMyReports();'>"
                + getTranslation("spd/wait/myJobsRedirectLink") + "</a><br /><br /><br />");
            writer.println("</div>");
            
        }
        
        // the animated wait graphic
        writer.println("<img src='" + escapeHtmlAttribute(containingAppContext) + "/image2?file=wait.gif' width='150' height='10'" + "  title=''></img>");
        writer.println("<br /><br /><br />");
        writer.println("<div  id='in_peb_email' style='display:none' >");

        // the email notification user interface
        String email = this.getSessionAttribute("consumerUIEmail");

        // When there is no notification e-mail in the session, only an error-styled "not
        // available" message is shown. When eventID is null, neither branch runs and the e-mail
        // div stays empty.
        if (eventID != null && (email == null || email.equals(""))) {
            writer.println("<div class='spdErrorText' id='notifySuccessMessage' >");
            writer.println(getTranslation("spd/wait/notifyNotAvailableMessage"));
            writer.println("</div>");
        } else if (eventID != null) {
            // The success message starts hidden, so script can show it after the notify request
            // completes.
            writer.println("<div class='spdInfoText' id='notifySuccessMessage' style='display:none'>");
            writer.println(getTranslation("spd/wait/notifySuccessMessage"));
            writer.println("</div>");

            writer.println("<div class='spdControlLabel'>");
            writer.println(getTranslation("spd/wait/notifyLabel"));
            writer.println("</div>");
            writer.println("<table class='spdWaitNotify' align='center'>");
            writer.println("<tr valign='top'>");
            writer.println("<td>");
            writer.println(getTranslation("spd/wait/notifyOptionLabel"));
            writer.println("</td>");
            writer.println("<td>"
                + "<input type='radio' id='radio_link' name='notify_type' checked='true' value='hyperlink'></input><label for='radio_link'>"
                + getTranslation("spd/wait/notifyOptionLink") + "</label><br />");
            writer.println("<input type='radio' id='radio_attach' name='notify_type' value='attachment'></input><label for='radio_attach'>"
                + getTranslation("spd/wait/notifyOptionAttach") + "</label>" + "</td>");
            writer.println("</tr>");
            writer.println("</table><br />");
            // The button hands the event id to the client-side onEventNotify function. The
            // hyperlink or attachment choice is in the notify_type radios above, with hyperlink
            // checked by default.
            writer.println("<button class='spdFormButton standardbutton' type='button' onclick='onEventNotify(this, \"" + eventID
                + "\")'>" + getTranslation("spd/wait/notifyOptionButton") + "</button>");
        }
        writer.println("</div>");
        writer.println("</body>");
        writer.println("</html>");
    }

    /**
     * Encodes a value for use inside an HTML attribute.
     */
    private static String escapeHtmlAttribute(String value) {
        // A null value returns null unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only the five characters that can end or break a quoted attribute are replaced. For
            // example, "a'b<c" becomes "a&#39;b&lt;c", and all other characters are copied as they
            // are.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
