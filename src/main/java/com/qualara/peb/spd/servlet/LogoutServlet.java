/*
 * Closes the server connection kept for this HTTP session's ID, then runs the inherited logout.
 */
package com.qualara.peb.spd.servlet;

import com.qualara.java_client.core.webapp.ServerConnectionMgr;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class LogoutServlet
 */
public class LogoutServlet extends com.qualara.er.servlet.LogoutServlet {


	/**
	 * getSession() creates a session if none exists, so a request without one looks up a fresh ID.
	 */
	@Override
	public void doProcess(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// close the server session
		ServerConnectionMgr.disconnectServerConnection(req.getSession().getId());
		
		// The inherited logout runs only after the disconnect.
		super.doProcess(req, resp);
	}

}
