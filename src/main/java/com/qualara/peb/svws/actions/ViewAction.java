/*
 * Renders the requested part. After the base setup of the request URL, dump directory and viewer
 * flags, renderPart writes the chart, table, text or object to the response.
 */
package com.qualara.peb.svws.actions;

import com.qualara.er.util.ERLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewAction extends RenderBase
{
    public ViewAction()
    {
   		cv_logger = new ERLogger(this.getClass().getName());
    }

    boolean performAction(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException
    {
    	super.performAction(request, response);
    	renderPart(request, response);

    	return true;
    }
}
