/*
 * Serves the result of a job identified by the eventID request parameter. processSpdRequest gets
 * the job's ExecutionDetails from SPDExecutor, then redirects to a viewer URL built from the first
 * artifact location when the status is success. For any other status it writes an HTML error page
 * instead. That page reuses generateViewerURL to offer a link to partial results, and passes any
 * job log through escapeHtml before printing it in a pre block.
 */
package com.qualara.peb.spd.actions;

import com.qualara.peb.spd.engine.SPDExecutor;
import com.qualara.peb.spd.exception.SpdMessageException;
import com.qualara.process.scheduling.ExecutionDetails;
import com.qualara.process.scheduling.Log;

import java.io.PrintWriter;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DisplayResultsAction extends SpdActionBase {

  private static final Logger c_logger = Logger 
      .getLogger(DisplayResultsAction.class);

  public static final String PARM_EVENTID = "eventID";

  public DisplayResultsAction() {
  }

  @Override
  protected void processSpdRequest(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    // A missing parameter and an empty one are both rejected with a SpdMessageException whose text
    // is the translated missing-parameter message followed by the parameter name.
    String eventId = request.getParameter(PARM_EVENTID);
    if (eventId == null || eventId.equals("")) {
      String message = getTranslation("svws/errorMissingReqParam")
          + " " + PARM_EVENTID;
      throw new SpdMessageException(message);
    }

    ExecutionDetails details = SPDExecutor.waitForJob(request, getSpdData(),
        getSecurityToken(), getContentResolver(), eventId);

    // Only a success status redirects; every other status leads to the error page, which is
    // written straight to the response rather than forwarded.
    if (SPDExecutor.checkStatus(details) == SPDExecutor.JobStatus.success) {
      String forwardURL = generateViewerURL(details);
      response.sendRedirect(forwardURL);
    }
    else {
      response.setContentType("text/html;charset=utf-8");
      PrintWriter writer = response.getWriter();
      writeExecutionErrorPage(writer, details);
    }
    
  }

  /**
   * Builds the viewer path from the first artifact's raw query and raw fragment, so
   * percent-encoding is kept; for an artifact of x?a=1#3 the path contains &a=1&version=3 followed
   * by spdUrl set to the SPD location. No artifacts raises a translated SpdMessageException.
   */
  private String generateViewerURL(ExecutionDetails details) throws Exception {
    String[] artifacts = details.getArtifactLocation();
    if (artifacts == null || artifacts.length == 0) {
      String msg = getTranslation("spd/result/errorNoArtifacts");
      throw new SpdMessageException(msg);
    }

    URI outputURI = new URI(artifacts[0]);

    return "/peb/view?hierarchyType=submitted&fragment=true&"
        + outputURI.getRawQuery() + "&version=" + outputURI.getRawFragment()
        + "&spdUrl=" + getSpdLocation();
  }

  private void writeExecutionErrorPage(PrintWriter writer,
      ExecutionDetails details) throws Exception {

    Log log = details.getLog();
    String logMessages = null;
    if (log != null)
      logMessages = log.getLogAsString();

    writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
        + "\"http://www.w3.org/TR/html4/loose.dtd\">");
    writer.println("<html>");

    writer.println("<head>");
    writer
        .println("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />");

    writer.println("<link rel='stylesheet' type='text/css' href='"
        + getRequest().getContextPath() + "/css/spdStyles.css"
        + "' ></link>");

    writer.println();
    writer.println("</head>");

    writer.println("<body class='spdDialog'>");

    writer.println("<div class='spdErrorText'>");

    String msg = getTranslation("spd/result/errorRunningSyntax");
    writer.println(msg);

    // The second message depends only on whether a log was found, so the text matches whether the
    // pre block below is written.
    String logMsgKey = (logMessages == null) ? "spd/result/errorNoLogAvailable"
        : "spd/result/errorLogShownBelow";

    msg = getTranslation(logMsgKey);
    writer.println(msg);

    String[] artifacts = details.getArtifactLocation();
    // Checked here so the partial-result lines are only tried when artifacts exist; a failure
    // while parsing the location, such as a URISyntaxException, is caught below and its message
    // printed in place of the link, so the page still closes.
    if (artifacts != null && artifacts.length > 0) {
      try {
        // Offer a link to whatever partial results the failed job produced
        String url = generateViewerURL(details);
        c_logger.debug("Partial Result URL = " + url);

        writer.println(getTranslation("spd/result/PartialResult"));
        writer.println("<a href='" + url + "'>"
            + getTranslation("spd/result/PartialResultHere") + "</a>");

      }
      catch (Throwable t) {
        writer.println(t.getMessage());
        writer.println("<br>");
      }

    }

    writer.println("</div><br>");

    if (logMessages != null) {
      writer.println("<pre>");
      writer.println(escapeHtml(logMessages));
      writer.println("</pre><br>");
    }

    writer.println("</body>");
    writer.println("</html>");
  }

  // Escape markup characters so log text is shown literally
  private static String escapeHtml(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // For example a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;, and every other character is
      // copied unchanged.
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
