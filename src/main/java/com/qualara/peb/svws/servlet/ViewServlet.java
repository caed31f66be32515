/*
 * Handles view posts. The actionName parameter names the action, defaulting to ViewAction, and the
 * response is left entirely to the base handling with no forward afterwards.
 */
package com.qualara.peb.svws.servlet;

import com.qualara.peb.svws.actions.ActionBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class ViewServlet
 */
public class ViewServlet
    extends ServletBase
{

  ActionBase getAction(HttpServletRequest request) throws Exception
  {
    String actionName = request.getParameter("actionName");
    if(actionName == null)
      actionName = "ViewAction";

    return ActionBase.createAction(actionName);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
	// Without an existing session the reply is the plain text session timeout and no action runs.
	if(request.getSession(false) == null)
	{
		response.getWriter().print("session timeout");
	}
	else
	{
	  // UTF-8 is set before the base handling so that parameters it reads are decoded with it.
	  request.setCharacterEncoding("UTF-8");
      super.doPost(request, response);
	}
  }
}
