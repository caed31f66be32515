package com.qualara.peb.svws.actions;

import com.qualara.peb.svws.IConstants;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

/** 
 * Utility class to encapsulate Action Utility helpers 
 */
public class ActionUtils implements IConstants
{

	/**
	 * Return the URI associated with the request.  
	 * If the uriLocation is specified, it will be used.
	 * Otherwise, one is created to access the content identified in the request parameters.
	 * @param request
	 * @return a string representing the URI. If neither of the
	 * 			values are available, the result is an empty string,
	 * 			not null.
	 * 
	 */
	public static String getURI(HttpServletRequest request) {
				String result = null;

		// Declare local variable placeholders for the parameters retrieved from the request
		String locationURI = request.getParameter("uriLocation");

		// An empty uriLocation is still used; only a missing one falls back to the resource
		// parameters.
		if (locationURI != null) {
			result = locationURI;
		}
		else {

			String selectedResourceID = request.getParameter("selectedResourceId");
			String selectedVersionId = request.getParameter("selectedVersionId");

			// The repository viewer requires a viewer uri.
			// At minimum, the uriLocation must be specified, as it
			// contains the  repository id of the visualiztation to be viewed
			// In addition, the with the other request parameters,
			// the browser should have its complete state captured.
			if (selectedResourceID == null) {
				// Returns "" rather than null, which getUri reports as a zero-length URI.
				return "";
			}

			// calculate the values for the URI.
			String scheme = "spsscr";
			String authority = "";
			String path = "/";
			String query = "id=" + selectedResourceID;
			String fragment = "";
			if (selectedVersionId != null) {
				fragment = selectedVersionId;
			}
			try {
				// The multi-argument constructor quotes illegal characters, and toASCIIString
				// escapes non-ASCII ones. Resource 42 with version 3 gives query id=42 and
				// fragment 3.
				URI tempURI = new URI(scheme, authority, path, query, fragment);				
				result=tempURI.toASCIIString();
			} 
			catch (URISyntaxException e) {
				// A syntax error also yields "".
				result = "";
			}

		}
		return result;
	}
	
	/**
	 * Return the preferred value if it is not null, otherwise the alternate value.
	 * @param preferred
	 * @param alternate
	 * @return
	 */
	public static String obtainValue(String preferred, String alternate) {
		// Null only when both inputs are null. An empty string counts as a value.
		String retVal=null;
		if (preferred!=null)
			retVal = preferred;
		else if (alternate != null) 
			retVal =alternate;
		return retVal;
	}
}
