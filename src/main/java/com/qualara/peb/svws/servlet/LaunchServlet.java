/*
 * Routes launch requests by the partId parameter. With it, the request runs ViewAction; without
 * it, LaunchAction runs and the response is then forwarded to the main page. hasPartId is checked
 * both when the action is chosen and again after the base handling.
 */
package com.qualara.peb.svws.servlet;

import com.qualara.peb.svws.actions.ActionBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class LaunchServlet
 */
public class LaunchServlet
    extends ServletBase
{
  private static final long serialVersionUID = 1L;

  ActionBase getAction(HttpServletRequest request) throws Exception
  {
    if (hasPartId(request))
      return ActionBase.createAction("ViewAction");
    return ActionBase.createAction("LaunchAction");
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
   super.doPost(request, response);
   if (!hasPartId(request))
     forwardToURL(request, response, "/jsp/com/qualara/peb/svws/Main.jsp");
  }
  
  private boolean hasPartId(HttpServletRequest request)
  {
    String partId = request.getParameter("partId");
    // Only null counts as absent, so an empty partId still selects ViewAction and skips the
    // forward to the main page.
    return partId != null;
  }
}
