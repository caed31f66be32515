package com.qualara.peb.svws.servlet;

import com.qualara.peb.svws.actions.ActionBase;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The viewer's servlets: each one picks the action for the request, which then does the work.
 */
public abstract class ServletBase
    extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  abstract ActionBase getAction(HttpServletRequest request) throws Exception;

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    doPost(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    ActionBase action;
    try
    {
      action = getAction(request);
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
    action.process(request, response, getServletContext());
  }

  /**
   * Forwards to a page of this application; nothing is sent once the response is committed.
   */
  protected void forwardToURL(HttpServletRequest request, HttpServletResponse response, String url)
      throws ServletException, IOException
  {
    if (!response.isCommitted())
    {
      RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(url);
      dispatcher.forward(request, response);
    }
  }
}
