package com.qualara.peb.spd.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A collection of static methods to manage some HTML escaping conversions
 * 
 */
public class HTMLUtil {

	// Class fields
	private static final Pattern c_quotePattern = Pattern.compile("'");
	private static final Pattern c_doubleQuotePattern = Pattern.compile("\"");
	private static final Pattern c_gtPattern = Pattern.compile(">");
	/**
	 * Every escape method applies this first. Run later, it would re-escape the & in entities such
	 * as &lt;, giving &amp;lt;.
	 */
	private static final Pattern c_ampPattern = Pattern.compile("&");
	private static final Pattern c_ltPattern = Pattern.compile("<");
	private static final Pattern c_doubleSpacePattern = Pattern.compile("\\s\\s");
	/**
	 * Matches one whitespace character at either end, and the replacement swaps that character for
	 * &nbsp;, e.g. " a " becomes "&nbsp;a&nbsp;".
	 */
	private static final Pattern c_leadTrailSpacePattern = Pattern.compile("(^\\s|\\s$)");

	private static Logger c_logger = Logger.getLogger(HTMLUtil.class);

	/**
	 * Given a string, escape sequences as appropriate for use in <INPUT TYPE=XXX VALUE='input'>
	 * <BR>
	 * Implemented for use with <INPUT TYPE=HIDDEN ...>
	 * 
	 * @param input the text to escape
	 * @return the escaped text
	 */
	public static String escapeHTMLAttribute(String input)
	{
		// Escape the ampersand
		input = c_ampPattern.matcher(input).replaceAll("&amp;");
		
		// Escape single quote
		input = c_quotePattern.matcher(input).replaceAll("&#39;");
		
		// Escape double quote
		input = c_doubleQuotePattern.matcher(input).replaceAll("&quot;");
		
		// Escape the less than and greater than
		input = c_ltPattern.matcher(input).replaceAll("&lt;");
		input = c_gtPattern.matcher(input).replaceAll("&gt;");
		
		return input;
	}

	/**
	 * Given a string, escape sequences as appropriate for use in an HTML text field
	 * 
	 * @param input the text to escape
	 * @return the escaped text
	 */
	public static String escapeHTMLText(String input)
	{
		// Escape the ampersand
		input = c_ampPattern.matcher(input).replaceAll("&amp;");
		
		// Escape the less than
		input = c_ltPattern.matcher(input).replaceAll("&lt;");
		
		// Keep leading, trailing and repeated whitespace visible
		input = c_leadTrailSpacePattern.matcher(input).replaceAll("&nbsp;");
		// Pairs are replaced without overlap, so three spaces become "&nbsp;&nbsp; " and the third
		// stays a plain space.
		input = c_doubleSpacePattern.matcher(input).replaceAll("&nbsp;&nbsp;");
		
		return input;
	}

	/**
	 * Percent-encodes input as a URI path, e.g. "a b" gives "a%20b". Characters legal in a path,
	 * such as & and =, are kept. On a syntax error the input is returned unencoded.
	 */
	public static String encodeURLParm(String input)
	{
		String result = input;
		try {
			result = new URI(null,null,input,null).toASCIIString();
		} catch (URISyntaxException e) {
			c_logger.warn("Error URI encoding '" + input + "'. Encoding skipped.",e);
		}

		return result;
	}

}
