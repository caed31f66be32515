/*
 * Stores an uploaded temporary file as a new repository resource and answers with its identifier.
 * doProcess decodes the caller's security token from the SUBJECT header, builds a ContentResolver
 * for it, resolves the parent folder from the id parameter and creates the resource from the
 * tempfile parameter. On success the new identifier is written as plain text; any Throwable is
 * logged and its text written instead. getTranslation reads the I18nText and request that
 * doProcess last stored, so in pseudo mode it needs doProcess to have run first.
 */
package com.qualara.peb.spd.actions;

import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StoreOutputAction
{
	private static Logger c_Logger = Logger.getLogger(StoreOutputAction.class);
	private HttpServletRequest i_request = null;
	private I18nText i_i18n;
	private ContentResolver i_contentResolver = null;
	/**
	 * Read once at class load; the property only has to exist, and its value is ignored.
	 */
	private static boolean c_usePseudo = System.getProperty("com.qualara.language.debugMode") != null;
	
	public StoreOutputAction()
	{
		i_request = null;
		i_i18n = StringWorks.getI18nText(Locale.getDefault());		
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	    // Get required parameters
	    try
		{
	        i_request = request;
	        // Replaces the default-locale text from the constructor with text for the request's
	        // locale.
	        i_i18n = StringWorks.getI18nText(request);
	        String parentPath = request.getParameter("id");
	        String tempFile = request.getParameter("tempfile");

	        String encodedToken = request.getHeader("SUBJECT");
            SecurityToken securityToken = SecurityToken.decodeToken(encodedToken);
            i_contentResolver = ContentResolver.contentResolverFactory(request, securityToken);
            
            // The id parameter becomes the scheme-specific part of an spsscr URI.
            URI uri = new URI("spsscr", parentPath, null);
            IdentificationSpecifier parentId = i_contentResolver.getIdentificationSpecifier(uri);
            
            IdentificationSpecifier newId = i_contentResolver.createResource(parentId, tempFile);

	        response.setContentType("text/plain;charset=UTF-8");
	        Writer writer = response.getWriter();
            writer.write(newId.getIdentifier().getValue());
		}
		catch(Throwable e)
		{
			// Catching Throwable keeps every failure inside this response rather than letting it
			// reach the container.
			c_Logger.error(e.getMessage(), e);
			
			// Handle the problem
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.println(e.toString());
		}
	    
		// Reached on both the success and error paths, so whatever was written is sent.
		response.flushBuffer();	
	}

    public String getTranslation(String key)
    {
        String ret = i_i18n.get(key);
        // A result equal to the key is taken as a missing entry; the key is still returned.
        if (ret.equals(key)){
        	c_Logger.warn("Translation resource not found for " + key);
        }
        if (c_usePseudo)
            ret = i_request.getLocale().getLanguage() + "\u5040 " + ret;
        return ret;
    }
}
