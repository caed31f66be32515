/*
 * Keeps the server connection tied to each HTTP session alive by resetting its timeout on every
 * request that passes through, then hands the request to the parent filter.
 */
package com.qualara.peb.spd.filter;

import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filter to reset the time out for the communication server connection.
 * This stops the disconnect of the application.
 */
public class PingFilter extends com.qualara.er.filter.PingFilter {

    /**
     *  Filter to reset time out
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    throws IOException, ServletException {

        // Non-HTTP requests have no session to look up, so they skip the reset.
        if (req instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) req;

            if (request.getSession() != null) {
                ServerConnection conn =
                    ServerConnectionMgr.getServerConnection(request.getSession().getId());
                // The reset only happens when a connection is registered under this session id and
                // is still connected.
                if (conn != null && conn.isConnected()) {
                    ServerConnectionMgr.resetServerConnectionTimeout(
                        request.getSession().getId());
                }
            }
        }

        // This call sits outside the checks so the parent filter runs for every request, whether
        // or not a reset happened.
        super.doFilter(req, res, chain);
    }

}
