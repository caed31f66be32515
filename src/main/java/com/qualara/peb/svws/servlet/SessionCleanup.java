/*
 * Releases per-session resources when the container destroys a session. The server connection
 * registered under the session id is disconnected first, then the session's content resolvers and
 * viewer instances are disposed. Session creation needs no work.
 */
package com.qualara.peb.svws.servlet;

import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.peb.svws.IConstants;
import com.qualara.peb.svws.beans.ViewerInstance;
import com.qualara.peb.svws.engine.ContentResolver;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * Handle session destroyed by disposing of session objects
 */
public class SessionCleanup
    implements HttpSessionListener, IConstants
{

    private static Logger c_logger = Logger.getLogger(SessionCleanup.class);

    
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionCreated(HttpSessionEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent evt)
	{
        HttpSession session = evt.getSession();
        try
        {
          // The inner finally runs both disposals even if the disconnect throws. If a disposal
          // also throws, its exception replaces the disconnect's before reaching the catch.
          try
          {
            ServerConnectionMgr.disconnectServerConnection(evt.getSession().getId());
          }
          finally
          {
            // disposed even when the disconnect fails
            ContentResolver.disposeContentResolvers(session);
            ViewerInstance.disposeViewerInstances(session);
          }
        }
        catch (Exception e)
        {
          // Errors are logged rather than rethrown, so a failed cleanup does not propagate out of
          // the listener callback.
          c_logger.error("An error occurred while disposing session objects.  " + e.getMessage(), e);
        }
	}

}
