/*
 * Chooses the action for a download request: a non-empty selectedItems parameter yields
 * DownloadSelectedAction, while a missing or empty one falls back to DownloadAction.
 */
package com.qualara.peb.svws.servlet;

import com.qualara.peb.svws.actions.ActionBase;

import javax.servlet.http.HttpServletRequest;

/**
   * Servlet implementation class DownloadServlet
   */
 public class DownloadServlet
    extends ServletBase
{
  private static final long serialVersionUID = 1L;

  ActionBase getAction(HttpServletRequest request) throws Exception
  {
    String selectedItems = request.getParameter("selectedItems");
    // An empty string counts as no selection, the same as an absent parameter.
    if(selectedItems != null && selectedItems.length() > 0)
      return ActionBase.createAction("DownloadSelectedAction");
    return ActionBase.createAction("DownloadAction");
  }

}
