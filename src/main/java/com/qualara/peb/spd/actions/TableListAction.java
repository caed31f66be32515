package com.qualara.peb.spd.actions;

import com.qualara.peb.spd.engine.variables.VariableRequester;
import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.pev.schema.QualifierMetaType;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This action class returns an SPDHTMLSelect with all the tables/variables from a data source
 * 
 */
public class TableListAction extends SpdActionBase
{
	private static Logger c_Logger = Logger.getLogger(TableListAction.class);
	
	@Override
	protected void processSpdRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        String outputHTML = generateTableList(request, response);

		// Send the response and close the output stream
        response.setContentType("text/html;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.println(outputHTML);
		writer.close();
	}
	
	private String generateTableList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Collect the parameters
		String dsName = request.getParameter("dataset.uri");
		c_Logger.debug("Retrieving table list for " + dsName);
		
		// Retrieve the table info from the dataset
		QualifierMetaType[] dpdMeta = VariableRequester.getAllVariables(getRequest().getSession(), getSecurityToken(), dsName);
		
		// Generate the table item html
		String optionHTML = "";
		for (int i=0; i<dpdMeta.length; i++) 
		{
			String tableName = dpdMeta[i].getName();
			String attr = HTMLUtil.escapeHTMLAttribute(tableName);
			String text = tableName;
			String tableDesc = dpdMeta[i].getDescription();
			if( tableDesc != null && tableDesc.length() > 0 )
				text = text + " - " + tableDesc;
			text = HTMLUtil.escapeHTMLText(text);
			
			if (i==0) {
				optionHTML = optionHTML + "<OPTION value='" + attr + "' selected='true'>" + text + "</OPTION>";
			} else {
				optionHTML = optionHTML + "<OPTION value='" + attr + "'>" + text + "</OPTION>";
			}
		}
		
		// Generate the full item html
		return HTMLUtil.escapeHTMLText(dsName) + "--spdRowIDSep--" +
					"<SELECT class='spdDPDCombobox' name='" + "activeDataSetTable" + "'>" +
					optionHTML +
					"</SELECT>";
	}
		
}
