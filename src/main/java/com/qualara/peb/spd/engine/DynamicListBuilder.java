package com.qualara.peb.spd.engine;

import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.pev.schema.CategoryType;
import com.qualara.pev.schema.VariableMetaType;
import com.qualara.security.token.SecurityToken;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used for building list of values according to certain conditions
 * This list is oftenly updated upon user selection
 * 
 */
public class DynamicListBuilder
{
	/**
	 * Generate the list
	 * 
	 * @param request
	 * @param securityTok
	 * @return
	 * @throws Exception
	 */
	public String generateList(HttpServletRequest request, SecurityToken securityTok) throws Exception
	{
		ArrayList<CategoryType[]> categoryGroups = null;
		String sourceType = request.getParameter("source_type");
		if( UIBuilder.SOURCE_TYPE_VARIABLE_VALUES.equals(sourceType) )
		{
			ArrayList<VariableMetaType> mappedVariables = new ArrayList<VariableMetaType>();
			// Get CategoryTypes for either the entire file or for a mapped variable
			categoryGroups = getCategoryGroups(request, securityTok, mappedVariables);
			
			String optionHTML = null;
			// Get the HTML for the items/attributes of each variable
			String useValues = request.getParameter("use_values");
			optionHTML = UIBuilder.getOptionValues(categoryGroups, (useValues.equals("true")), new HashMap<>(), mappedVariables);
			return getFilledList(request, optionHTML);
		}
		else if( UIBuilder.SOURCE_TYPE_CUSTOM_ATTRIBUTE_VALUES.equals(sourceType) )
		{
			String optionHTML = null;
			optionHTML = getCustomAttributeValues(request, securityTok);
			return getFilledList(request, optionHTML);
		}
		
		return "";
	}
	
	/**
	 * Get the custom attribute values if any
	 * 
	 * @param HttpServletRequest request
	 * @return String
	 */
	private String getCustomAttributeValues(HttpServletRequest request, SecurityToken securityTok) throws Exception
	{
		String[] variables = null;
		// Get the name of variables whose attributes we are looking for
		variables = getVariableNames(request);

		// Put variable names into a hashtable
		HashMap<String, String> variableHash = new HashMap<String, String>(3 * variables.length / 2);
		for (int i = 0; i < variables.length; i++)
			variableHash.put(variables[i], variables[i]);

		// Get the name of the custom attribute
		String customAttributeName = request.getParameter("custom_attr_name");

		// Get the dataset name
		String dsName = request.getParameter("dataset.uri");

		return UIBuilder.getCustomAttributeValues(dsName, request.getParameter("dataset.table"), variables, customAttributeName, request.getSession(), securityTok, new HashMap<>());
	}

	/**
	 * Get the category groups according to various conditions
	 * 
	 * @param request
	 * @param securityTok
	 * @param mappedVariables
	 * @return
	 * @throws Exception
	 */
	private ArrayList<CategoryType[]> getCategoryGroups(HttpServletRequest request, SecurityToken securityTok, ArrayList<VariableMetaType> mappedVariables) throws Exception
	{
		String[] variables = null;
		// Get the name of variables whose attributes we are looking for
		variables = getVariableNames(request);

		// Get the dataset name
		String dsName = request.getParameter("dataset.uri");

		return UIBuilder.getCategoryGroups(dsName, request.getParameter("dataset.table"), variables, request.getSession(), securityTok, mappedVariables);
	}
	
	/**
	 * Get the list of variable name from HttpServletRequest request
	 * 
	 * @param request
	 * @return
	 */
	private String[] getVariableNames(HttpServletRequest request)
	{
		String[] variables = null;
		variables = request.getParameterValues("variable");
		if( variables == null )
			return new String[0];
		
		return variables;
	}
	
	/**
	 * Fill the given list according to the given HttpServletRequest request
	 * 
	 * @param request
	 * @param optionHTML
	 * @return
	 * @throws Exception 
	 */
	private String getFilledList(HttpServletRequest request, String optionHTML) throws Exception
	{
		Enumeration e = request.getParameterNames();
		String attrs = "";
		while (e.hasMoreElements())
		{
			// Each request parameter becomes an attribute of the select element
			String name = (String) e.nextElement();
			if (!isAttributeName(name))
				continue;
			String[] values = null;
			if ((values = request.getParameterValues(name)) != null)
			{
				for (int i=0; i<values.length; i++)
				{
					attrs = attrs + name + "='" + HTMLUtil.escapeHTMLAttribute(values[i]) + "' ";
				}
			}
		}
		
		return "<SELECT " + attrs + ">" + optionHTML + "</SELECT>";
	}

	/**
	 * Check whether the given name can be written as an HTML attribute name
	 * 
	 * @param name
	 * @return
	 */
	private static boolean isAttributeName(String name)
	{
		// Event-handler attributes (onclick, onmouseover, ...) would run the value as script
		if (name == null || name.length() == 0 || name.regionMatches(true, 0, "on", 0, 2))
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (Character.isWhitespace(c) || Character.isISOControl(c) || "\"'<>/=&`".indexOf(c) != -1)
				return false;
		}
		return true;
	}
}
