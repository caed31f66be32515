package com.qualara.peb.spd.servlet;

import com.qualara.peb.spd.actions.DisplayResultsAction;
import com.qualara.peb.spd.actions.DownloadAction;
import com.qualara.peb.spd.actions.DynamicListAction;
import com.qualara.peb.spd.actions.ProcessFileBrowseAction;
import com.qualara.peb.spd.actions.ProcessUIAction;
import com.qualara.peb.spd.actions.RunSPSSBAction;
import com.qualara.peb.spd.actions.StoreOutputAction;
import com.qualara.peb.spd.actions.TableListAction;
import com.qualara.peb.spd.engine.SPDExecutor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class SPDServlet
 */
public class SPDServlet extends HttpServlet {
	
	// Class fields
	private final static long serialVersionUID = 0;
	private static Logger cvLogger = Logger.getLogger(SPDServlet.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public SPDServlet() {
		super();
	}

	/**
	 * The request encoding must be set before super.service dispatches, because the servlet
	 * container ignores it once any parameter has been read.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException 
	{
		// Try to get the bytes from the post as a UTF-8 string
		// The default encoding for POST requests is ISO-8859-1
		req.setCharacterEncoding("UTF-8");
		super.service(req,res);
	}
		
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		// GET and POST share one dispatch, so every action can be reached by either method.
		doPost(request, response);
	}

	/***
	 * This action is subject to the response form in the following sequence
	 * results of form1 -> call this action again -> results of displayUI or
	 * results of form2 -> call this action again -> results of displayUI/form3 -> 
	 * call this action again and so on.
	 * 
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		try
		{
			// Action names are matched case-sensitively. A missing actionName means a fresh
			// launch, or RunSPSSB when PROMPTSTATE is exactly "1".
			String action = request.getParameter("actionName");
			if ( action == null )
			{
				// re-launch the procedure, unless we are waiting for a prompt response
				
				String promptWait = request.getParameter("PROMPTSTATE");
				if ( promptWait != null && promptWait.equals("1") )
						action = "RunSPSSB";
				else
					action = "LaunchAction";
			}
			
			if ( action.equals("LaunchAction") )
			{
				// A new action object is created for each request, so actions keep no state
				// between requests.
				new ProcessUIAction().doProcess(request,response);
			}
			else if ( action.equals("FileBrowseAction") )
			{
				new ProcessFileBrowseAction().doProcess(request,response);
			}
			else if ( action.equals("RunSPSSB") )
			{
				new RunSPSSBAction().doProcess(request,response);
			}
			else if ( action.equals("DownloadAction") )
			{
				new DownloadAction().doProcess(request,response);
			}
			else if ( action.equals("TableListAction") ) 
			{
				new TableListAction().doProcess(request,response);
			}
			else if ( action.equals("DynamicListAction") ) 
			{
				new DynamicListAction().doProcess(request,response);
			}
			else if ( action.equals("DisplayResults") ) 
			{
				new DisplayResultsAction().doProcess(request,response);
			}
			else if ( action.equals("ExecutionComplete") )
			{
				// Completion notifications write nothing to the response here.
				SPDExecutor.onCompletionNotification(request);
			}
			else if ( action.equals("StoreOutputAction") )
			{
				new StoreOutputAction().doProcess(request,response);
			}
			else
				throw new IllegalArgumentException("Unknown action: " + action);
		}
		catch (Exception e) 
		{
			// Every failure, including an unknown action name, is logged and rethrown as a
			// ServletException wrapping the cause.
			cvLogger.error("Exception occurred processing SPD request:  ",e);
			throw new ServletException(e);
		}
	}

}
