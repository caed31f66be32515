/*
 * Handles view management posts. The actionName parameter names the action, defaulting to
 * ViewManagementAction, and after the base handling the request is forwarded to the view
 * management page.
 */
package com.qualara.peb.svws.servlet;

import com.qualara.peb.svws.actions.ActionBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class ViewManagementServlet
 */
public class ViewManagementServlet
    extends ServletBase
{

  ActionBase getAction(HttpServletRequest request) throws Exception
  {
    String actionName = request.getParameter("actionName");
    if(actionName == null)
      actionName = "ViewManagementAction";

    return ActionBase.createAction(actionName);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
	// getSession(false) never creates a session, so an expired one gets the plain-text reply and
	// no action runs.
	if(request.getSession(false) == null)
	{
		response.getWriter().print("session timeout");
	}
	else
	{
	  // This must come before any parameter is read, because the request encoding has no effect
	  // once the body has been parsed.
	  request.setCharacterEncoding("UTF-8");
      super.doPost(request, response);
      forwardToURL(request, response, "/jsp/com/qualara/peb/svws/ViewManagement.jsp");
	}
  }
}
