package com.qualara.peb.spd.engine;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.configsys.Configuration;
import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.java_client.core.webapp.SyntaxExecutionParameters;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.actions.SpdActionBase;
import com.qualara.peb.spd.exception.SpdMessageException;
import com.qualara.peb.spd.util.HTMLUtil;
import com.qualara.peb.spd.util.LanguageUtil;
import com.qualara.peb.spd.util.ServerConnectionUtil;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.ExecutionDetails;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.Log;
import com.qualara.process.scheduling.ProcessManagement;
import com.qualara.process.scheduling.WorkSpec;
import com.qualara.process.scheduling.types.DeliveryType;
import com.qualara.process.scheduling.types.EventExecutionState;
import com.qualara.process.web.service.ProcessManagementServiceLocator;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.uri.SPSSCRURIHelper;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;
import com.qualara.uitools.ui_builder.CDSyntaxGenerator;
import com.qualara.uitools.util.CharacterUtil;
import com.qualara.util.UniqueHere;
import com.qualara.work.spssb.PassEncrypt;
import com.qualara.xml.work.spssb.schema.SpssbOutputType;
import com.qualara.xml.work.spssb.schema.SpssbParameters;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * SPDExecutor - Generates syntax from an SPD, and sends the syntax to
 * a statistics server for execution.  
 */
public class SPDExecutor {
	private static final Logger c_logger = Logger.getLogger(SPDExecutor.class);
	private static final String c_urlPrefix = Configuration.getPropertyValue("URLPrefix");
	
	private static class JobInfo
	{
		protected String i_artifactURI;
		protected boolean i_isDone;
		protected SyntaxExecutionParameters i_exeParams;
		protected String i_syntax;
		protected String i_completionURL;
		protected WorkSpec i_workSpec;
	}
	
	private SecurityToken i_securityToken = null;
	private Map<String, Object> i_parameters = null;
	private I18nText i_i18n = null;
	private ContentResolver i_contentResolver = null;
	private SPDContents i_spdContents = null;
	private File i_executionRootDirectory = null;
	private boolean i_datasetChanged = false;
	private String i_activeDatasetId = null;

	//  Tracks jobs currently executing on statistics servers
	private static Hashtable<String, JobInfo> c_executingJobs = new Hashtable<String, JobInfo>();		

	public SPDExecutor(SecurityToken securityToken, I18nText i18nText, SPDContents spdContents, ContentResolver contentResolver, Map<String,Object> properties) {
		i_securityToken = securityToken;
		i_i18n = i18nText;
		i_spdContents = spdContents;
		i_parameters = properties;
		i_contentResolver = contentResolver;
	}
	
	public void setExecutionRootDirectory(File execRootDir)
	{
		i_executionRootDirectory = execRootDir;
	}
	
	public void setDatasetChanged(String datasetOpenedOn)
	{
		i_datasetChanged = true;
		i_activeDatasetId = datasetOpenedOn;
	}
	
	/** The dataset named on an earlier run of this session: submitWork activates it again. */
	public void setActiveDataset(String datasetId)
	{
		i_activeDatasetId = datasetId;
	}
	
	/**
	 * Returns the name of the SPW file to be created by this execution.
	 * 
	 * @throws IOException
	 */
	public String getOutputFilename() throws IOException
	{
		String workName = i_spdContents.getTitle();
		
		String outputFile = getProperty("output.filename");
				
		//  If the filename wasn't explicitly provided, build from work name
		if (outputFile == null || outputFile.length() == 0) {
		
			outputFile = workName;
			int extension = outputFile.lastIndexOf('.');
			if (extension > 0 && outputFile.substring(extension).equalsIgnoreCase(".spd")) {
				outputFile = outputFile.substring(0, extension);
			}
			
			//  Put the file in the execution root directory
			if (i_executionRootDirectory != null)
				outputFile = i_executionRootDirectory.getCanonicalPath() + File.separatorChar + 
					outputFile + ".spw";
		}
		return outputFile;
	}
	
	public SyntaxExecutionParameters getSyntaxExecutionParameters() throws IOException
	{

		//  Currently the output is always unicode and en_US
		boolean unicode = true;
		String locale = "en";
		String outputLanguage = "en_US";
		
		//  Determine session timeout in minutes
		int waittimeout = 20;
		String timeout = Configuration.getPropertyValue("customDialog.statistics.server.sessiontimeout");
		
		if (timeout != null && timeout.length() > 0) {
			try {
				waittimeout = Integer.parseInt(timeout);	
			} catch (Exception e) {
				waittimeout = 20;
			}
		}
		
		//  Convert to milliseconds
		long waitTime = waittimeout * 60 * 1000;
		String outputType = "SPW";

		//  Gather the parameters
		return new SyntaxExecutionParameters(unicode, locale, 
				outputLanguage, waitTime, getOutputFilename(), outputType);
	
	}
	
	public String submitWork(String completionURL) throws Exception
	{	

		long start = System.currentTimeMillis();
		
		/*
		 * Merge the data for this dialog with the dialog definition.
		 */
		SPDDialogData spdDialogData = new SPDDialogData(i_spdContents.getDialogDefinition(), i_parameters);
		CDSyntaxGenerator syntaxGen = new CDSyntaxGenerator(i_spdContents.getDialogDefinition(),
				spdDialogData);
		String syntax = syntaxGen.generateSyntax();

		// add the repository connection and dataset syntax if the dataset was changed
		if (i_datasetChanged) {
			syntax = modifySyntaxForPES(syntax);
			i_datasetChanged = false;
		} else if (i_activeDatasetId != null) {
			// need to add a DATASET ACTIVATE command
			syntax = replaceEscapeSequences("DATASET ACTIVATE "+datasetName(i_activeDatasetId)+".\\n"+syntax);
		}
		
		JobInfo jobInfo = new JobInfo();
		jobInfo.i_exeParams = getSyntaxExecutionParameters();	
		jobInfo.i_syntax = syntax;
		jobInfo.i_completionURL = completionURL;
		
		String eventID = UniqueHere.createString();		
		//  Add the job to the list of those awaiting results completion
		jobInfo.i_workSpec = createWork(completionURL, syntax, getOutputFilename());
		c_executingJobs.put(eventID,jobInfo);
		
		if (c_logger.isInfoEnabled()) {
			c_logger.info("Submitting syntax for " + i_spdContents.getTitle() + " took " 
					+ (System.currentTimeMillis() - start) + " milliseconds.");
		}

		return eventID;
	}
	
	/**
	 * Modify the provided syntax to specify the data source defined for the SPD.
	 * 
	 * @param syntax Syntax generated from SPD dialog definition.
	 * @return String Updated syntax
	 * @throws Exception
	 */
	private String modifySyntaxForPES(String syntax) throws Exception {
		
		//  Connect the syntax to the repository
		String  perConnect = generatePERConnectSyntax();
		String  datasetSyntax = "";

	    //  Add syntax to get the dataset
	    //  Note the syntax for specifying file as data is different than for enterprise view
		if (i_spdContents.doesDialogDefinitionHaveSourceList()) {
			datasetSyntax = getDatasetSyntax();
			// add Dataset Name syntax, if active dataset
			if (i_activeDatasetId != null) {
				 String datasetName = datasetName(i_activeDatasetId);
				 datasetSyntax += "DATASET NAME "+datasetName+".\\n";
				 datasetSyntax += "DATASET ACTIVATE "+datasetName+".\\n";
			}
		}
		
		//  Encode the syntax to the form required by Statistics syntax generator
		String syntaxWithNewlines = syntax.replaceAll("\r\n", "\n").replaceAll("\n", "\\\\n");

		String statisticsHome = System.getProperty("statistics.home");
		String templateSyntax = "";
		if(statisticsHome != null && statisticsHome.length() > 0){
			templateSyntax = "SET _STEMPLATE=" + "\"" + statisticsHome + "/template/chart_style.sgt\"" + ".\\n";;
		}
		// remove terminating and lone dot
		return replaceEscapeSequences(templateSyntax+perConnect + datasetSyntax + syntaxWithNewlines);
		 
	}

	/***
	 * Replace escaped and unescaped sequences of \n with actual
	 * new line breaks.
	 * If the syntax is a lone dot or ends with a
	 * dot \n alone on a line, then we remove the lone dot.
	 * 
	 */
	private String replaceEscapeSequences(String syntaxTemplate) {
		StringBuffer buffer = new StringBuffer(syntaxTemplate);
		int periodPos = buffer.lastIndexOf(".");
		if (periodPos > 0) {
			// then syntax ends with .
			String endBits = buffer.subSequence(periodPos+1, buffer.length()).toString();
			
			if (CharacterUtil.rightTrim(endBits).length() == 0) {
				char aChar = buffer.charAt(periodPos-1);
				while (periodPos > 0 && Character.isWhitespace(aChar)) {
					periodPos--;
					if (periodPos == 0)
						break;
					aChar = buffer.charAt(periodPos-1);
				}
				buffer.replace(periodPos, buffer.length(), ".");
			}
		}
		// now remove any remaining whitespace at end of lines
		String syntax = "";
		
		String[] splits = buffer.toString().split("\n");
		for (String line:splits) {
			if (CharacterUtil.rightTrim(line).length() != 0) {
				syntax+=line+"\n";
			}
		}
		
		if (!CharacterUtil.rightTrim(syntax).endsWith(".")) {
			syntax=CharacterUtil.rightTrim(syntax)+".\n";
		}
		syntax = replaceUnquotedNewlineEscapes(syntax);
	
		return syntax;
	}
	
	private String replaceUnquotedNewlineEscapes(String syntax) {
		String retVal = "";
		String[] lines = syntax.split("\n");
		for (String line:lines) {
			
			int pos = line.indexOf("\\n",0);
			while (pos > -1) {
				if (!inQuote(line,pos))
					line = line.substring(0, pos) + "\n" + line.substring(pos + 2);
				else
					pos++;
				pos = line.indexOf("\\n",pos);
			}
			retVal+= line+"\n";		
		}
		return retVal;
	}
	
	
	/***
	 * Test if pos in the given line is within quotes
	 * @param line
	 * @param pos
	 * @return true if pos is inside a single or double quoted section
	 */
	private boolean inQuote(String line, int pos) {
		boolean inDQuote = false;
		boolean inSQuote = false;
		for (int i = 0; i < pos; i++) {
			if (line.charAt(i) == '"' && inSQuote == false) {
				inDQuote = !inDQuote;
			} else if (line.charAt(i)=='\'' && inDQuote == false)
				inSQuote = !inSQuote;
		}
		return inDQuote || inSQuote;
	}

	
	/**
	 * Generate the repository connection syntax.
	 * @return String Syntax to connect the statistics server to the repository.
	 * @throws Exception
	 */
	private String generatePERConnectSyntax() throws Exception {
		
		
		if( i_securityToken instanceof UserNameToken ==  false ){
			String error = i_i18n.get("spd/SSONotSupported");
			throw new SpdMessageException(error);
		}
		
		//  Get user credential
		String userid = escapeQuotes(((UserNameToken)i_securityToken).getUsername());
		String password = ((UserNameToken)i_securityToken).getPassword();
		String passEncrypt = escapeQuotes(encryptPassword(password));
		// send the provider as well, if there is one
		String provider = ((UserNameToken)i_securityToken).getProvider();
		if (provider != null) {
			provider = escapeQuotes(provider);
		}
		
		//  Get the host and port from the PES URL
		URI pesUri = new URI(c_urlPrefix);
		
		StringBuffer buffer = new StringBuffer();

		//  Make delayed repository requests
		buffer.append("SET REPDEFER=YES. " + "\\n");

		//  Connect to the repository
		buffer.append("REPOSITORY CONNECT " + "\\n");
		buffer.append("    /SERVER HOST='" + escapeQuotes(pesUri.getHost()) + ":" 
				+ portFromURI(pesUri) + "'" + "\\n");
		if (pesUri.getScheme().equalsIgnoreCase("https")) {
			buffer.append("            SSL=YES" + "\\n");
		}
		buffer.append("    /LOGIN USER='" + userid + "'\\n");
		buffer.append("           PASSWORD='" + passEncrypt + "'\\n");
		if (provider != null) {
			buffer.append("           PROVIDER='" + provider + "'\\n");
		}
		buffer.append("           ENCRYPTEDPWD=YES. " + "\\n");
		buffer.append("\\n");
		
		return buffer.toString();
		
	}
	
	
	/**
	 * Generate the data source specification syntax.
	 * @return String Syntax to load the data set.
	 * @throws Exception
	 */
	private String getDatasetSyntax() throws Exception
	{
		String syntax = "";
		String dataURIStr = getProperty("dataset.uri");
		String mimetype;
		URI dataURI;
		
		if (dataURIStr.startsWith("spsscr:")) {

			//  Determine what kind of object this is
			dataURI = new URI(dataURIStr);
			mimetype = i_contentResolver.getMimetype(dataURI);

			//  statistics data files are read with GET FILE, data-provider objects with GET DATA
			if( mimetype != null && (mimetype.startsWith("application/x-vnd.spss-statistics-data") || mimetype.startsWith("application/x-vnd.spss-spss-data"))){  //$NON-NLS-1$ //$NON-NLS-2$	
				syntax = generateGetFileSyntax(dataURIStr);
			}else if(mimetype != null && mimetype.startsWith("application/x-vnd.spss-data-provider")){  //$NON-NLS-1$	
				syntax = generateGetDataSyntax(dataURI);
			}else{		
				//  Only data-provider objects or statistics data files are allowed
				String error = MessageFormat.format(i_i18n.get("spd/InvalidDataSource"),dataURIStr);
				throw new SpdMessageException(error);
			}
		} else if (dataURIStr.startsWith("file:")) {
			String filename = dataURIStr;
			URI uri = new URI(dataURIStr);
			if ("file".equals(uri.getScheme())) {
				filename = URLDecoder.decode(uri.getPath(), "UTF-8");
				if (filename.startsWith("/") ) {
					filename = filename.substring(1);
				}				
			}
			syntax = generateGetFileSyntax(filename);

		} else {
			//  Assume that a filename is provided
			syntax = generateGetFileSyntax(dataURIStr);
		}
		
		return syntax;
		
	}
	
	/**
	 * Generate the data source specification syntax that is inserted into the
	 * actual syntax.  This method generates the syntax required when a file
	 * is used as the data source.
	 * 
	 * @param filename String URI of the dataset.
	 * @return String The generated syntax.
	 */
	private String generateGetFileSyntax(String filename)
	{
		
		// make sure that we escape single quotes correctly
		String escapedFile = escapeQuotes(filename);
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("GET" + "\\n");
		buffer.append("    FILE='" + escapedFile + "'" + "\\n");
		buffer.append("    LOCK=NO." + "\\n");
		buffer.append("\\n");

		return buffer.toString();
	}

	/**
	 * Generate the data source specification syntax.
	 * @param dataURI URI of the dataset.
	 * @return String Syntax to load the data set.
	 * @throws Exception
	 */
	private String generateGetDataSyntax(URI dataURI) throws Exception {

		UserNameToken secTok = (UserNameToken) i_securityToken;		

		//  Get the information required to access the data object
		String userid = secTok.getProfile();
		String password = secTok.getPassword();
        String passEncrypt = encryptPassword(password);
		
		//  Determine the location of the dictionary object within the repository
		String dpdPath = dataURI.getPath();
		
		//  Get the host and port from the PES URL
		URI pesUri = new URI(c_urlPrefix);
		
		//  Get the table name that was specified for the data source
		String tableName = getProperty("dataset.table");
		if (tableName == null) {
				String error = MessageFormat.format(i_i18n.get("spd/SPDPropertyRequired"), 
						"dataset.table");
				throw new SpdMessageException(error);
		}
		
		//  Determine the ID of the object from the query portion of the URI
		String objectID = null;
		String queryParms = dataURI.getQuery();
		
		if (queryParms != null && queryParms.startsWith("id=")) {
			objectID = queryParms.substring(3);
		}
		
		//  Determine the label from the URI                                         
		String versionLabel = "LATEST";
		String fragment = dataURI.getFragment();		
		if (fragment != null && fragment.startsWith("l.")) {
			versionLabel = fragment.substring(2);
		}
		
		StringBuffer buffer = new StringBuffer();
		
		//  Build the GET DATA syntax
		
		buffer.append("GET DATA   /TYPE=ODBC" + "\\n");
		buffer.append("    /CONNECT=" + "\\n");
		buffer.append("        'DRIVER=IBM SPSS Collaboration and Deployment Services Enterprise View Driver;'" + "\\n");
		buffer.append("        +'PEV.HOST=" + escapeQuotes(pesUri.getHost()) + ";'" + "\\n");
		
		buffer.append("        +'PEV.PORT=" + portFromURI(pesUri) + "; '" + "\\n");
		buffer.append("        +'UID=" + escapeQuotes(userid) + ";'" + "\\n");
		buffer.append("        +'PWD=" + escapeQuotes(passEncrypt) + ";'" + "\\n");
	
		if (pesUri.getScheme().equalsIgnoreCase("https")) {
			buffer.append("        +'PEV.SECURE=true;'\\n");
		}
		if (dpdPath != null && dpdPath.length() > 0 && !dpdPath.equals("/")) {
			String escapedPath = escapeQuotes(dpdPath);
			buffer.append("        +'PEV.DPD=" + escapedPath + ";'\\n");
		}
		if (objectID != null) {
			buffer.append("        +'PEV.DPD.ID=" + escapeQuotes(objectID) + ";'\\n");
		}
		if (versionLabel != null) {
			buffer.append("        +'PEV.LABEL=" + escapeQuotes(versionLabel) + ";'\\n");
		}
		buffer.append("    /ENCRYPTED \\n");
		
		//  the table name can have double quotes as part of the name
        //  both single and double quotes are escaped or doubled
        String escapedTable = escapeQuotes(tableName). replaceAll("\"", "\"\""); 

		buffer.append("    /SQL='SELECT * FROM \"" + escapedTable + "\"'\\n");
		buffer.append("    /ASSUMEDSTRWIDTH=255." + "\\n");
		buffer.append("CACHE." + "\\n");
		buffer.append("EXECUTE." + "\\n");
		buffer.append("\\n");

		return buffer.toString();
	}

	/**
	 * Determine the port number specified in a URI.
	 * @param pesUri URI to inspect.
	 * @return int The port number.  The scheme will be used to determine the default
	 * port if one is not provided in the URI.
	 */
	private int portFromURI(URI pesUri) {
		int port = pesUri.getPort();
		if (port == -1) {
			if (pesUri.getScheme().equalsIgnoreCase("https")) {
				port = 443;
			} else {
				port = 80;
			}	
			
		}
		return port;
	}

	/**
	 * Encrypt a password.
	 * @param password Password to encrypt.
	 * @return String Encrypted password.
	 */
	private String encryptPassword(String password) {
		PassEncrypt encryptor = new PassEncrypt();
		byte[] passArray = encryptor.encryptPrintableString(password.getBytes(),"");
		return new String(passArray);
	}
	
	/**
	 * Determine the specified property value.
	 * @param propertyName Configuration property or SPD property to return.
	 * @return String The value of the property, or <code>null</code> if the property is not provided.
	 */
	private String getConfigurationWithOverrides(String propertyName)
	{
		//  SPD parameters override configuration values
		String value = getProperty(propertyName);
	
		if (value == null || value.length() == 0) {
			value = Configuration.getPropertyValue("customDialog." + propertyName);
		}
		return value;
	}
	
	private static ProcessManagement getProcessService() throws Exception {
        URL aURL = ServiceServices.getURL("prms/ProcessManagement");
        ProcessManagementServiceLocator locator = new ProcessManagementServiceLocator();
        return locator.getProcessManagement(aURL);
    }
    
    private WorkSpec createWork(String completionURL, String syntax, String outputFile ) throws Exception
    {
        GenericWork work = new GenericWork();
        work.setWorkType("ModelManagement.SPSSSyntaxWork");
        
        work.addAttributeValuePair(createAttribute(SpssbParameters.SPSSB_STATISTICS_SERVER_NAME.toString(),
        		getConfigurationWithOverrides("statistics.server")));
        
		String statisticsCredentials = getConfigurationWithOverrides("statistics.server.credential");
		if (statisticsCredentials == null || statisticsCredentials.length() == 0) {
			String msg = i_i18n.get("spd/errorStatisticsCredentialRequired");
			throw new SpdMessageException(msg);
		}
        work.addAttributeValuePair(createAttribute(SpssbParameters.SPSSB_STATISTICS_SERVER_CREDENTIAL_NAME.toString(),
        		statisticsCredentials));

        //  outputType can be SPW or HTML
        String outputFormat = getProperty("output.format");
        if (outputFormat == null)
    		outputFormat = getProperty("OUTPUTTYPE");
        if (outputFormat == null)
        	outputFormat = SpssbOutputType.SPW.toString();

        outputFormat = outputFormat.toUpperCase();
        work.addAttributeValuePair(createAttribute(SpssbParameters.SPSSB_OUTPUT_TYPE.toString(), outputFormat));
        
		String workName = i_spdContents.getTitle();

        work.addAttributeValuePair(createAttribute(SpssbParameters.SPSSB_OUTPUT_FILE_NAME.toString(), outputFile));

        work.addAttributeValuePair(createAttribute(SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString(), syntax));
        
        if (outputFormat.equals(SpssbOutputType.SPW.toString())) {
	    	for (int i = 0; i < SpdActionBase.SPDPROP_VIEWER_OPTIONS.length; i++) {
	    		String value = getProperty(SpdActionBase.SPDPROP_VIEWER_OPTIONS[i]);
	    		if (value != null)
	    			work.addAttributeValuePair(createAttribute(SpdActionBase.SPDPROP_VIEWER_OPTIONS[i], value));
	    	}
        }
        
        work.addAttributeValuePair(createAttribute(SpssbParameters.SPSSB_COMPLETION_URL.toString(), completionURL));
        
		WorkSpec workSpec = new WorkSpec();
		workSpec.setWorkName(workName);
		workSpec.setWork(work);
		
        return workSpec;
    }

    private static AttributeValuePair createAttribute(String key, String value) 
    {
        AttributeValuePair attr = new AttributeValuePair();
        attr.setAttributeName(key);
        attr.setValue(value);
        return attr;
    }

	public enum JobStatus {running, success, failed};

	public static ExecutionDetails waitForJob(HttpServletRequest request, SPDContents spdContents, 
			SecurityToken securityToken, ContentResolver contentResolver, String eventId) throws Exception {
		long start = System.currentTimeMillis();
		
		ExecutionDetails details = null;

		//  Get a connection to the statistics server
		ServerConnectionUtil serverConnUtil = new ServerConnectionUtil(request,securityToken);
		ServerConnection statsConn = serverConnUtil.getStatisticsServerConnection();
		if (statsConn != null) {
	
			//  Get the information about this execution job
			JobInfo jobInfo = c_executingJobs.get(eventId);
			jobInfo.i_exeParams.setLocale(LanguageUtil.getSyntaxLocale(request.getLocale()));
			jobInfo.i_exeParams.setOutputLanguage(request.getLocale().getDisplayLanguage(Locale.ENGLISH));
			if (!statsConn.sendSyntax(jobInfo.i_syntax, jobInfo.i_exeParams)) {
				details = new ExecutionDetails();
				details.setExecutionState(EventExecutionState.ENDED);
				details.setExecutionSuccess(false);				
				I18nText i18n = StringWorks.getI18nText(request.getLocale());
				Log log = new Log();
				log.setLogAsString(i18n.get("spd/error/executeSyntax"));
				details.setLog(log);
				c_executingJobs.remove(eventId);
				return details;		
			}
			
			if (c_logger.isInfoEnabled()) {
				c_logger.info("Submitting statsConn syntax for " + spdContents.getTitle() + " took " 
						+ (System.currentTimeMillis() - start) + " milliseconds.");
			}
	
			String version = contentResolver.getVersion();	
			// default to 4.2 when no usable version is reported
			double versionNumber = 4.2;
			if (version != null && version.length() > 2) {
				versionNumber = Double.parseDouble(version.substring(0,3));
			}
			if (versionNumber >= 4.2) {
				//  4.2 or later: store the output directly through the content resolver
				IdentificationSpecifier artifactId = contentResolver.storeOutputResults(spdContents.getTitle(),jobInfo.i_exeParams.getOutputFilename());
				if (artifactId == null) {
					c_logger.error("Statistics server connection error during executing syntax.");
					c_executingJobs.remove(eventId);
					return null;
				}
				jobInfo.i_isDone = true;
				URI artifactURI = SPSSCRURIHelper.getUriWithNoAuthority(artifactId);
				jobInfo.i_artifactURI =artifactURI.toString();
				
				// Append the SPD properties to the artifact URI
				Properties spdProps = spdContents.getProperties();
				if (null != spdProps) {
					Enumeration keys = spdProps.keys();
					while (keys.hasMoreElements()) {
						String key = (String)keys.nextElement();
						String value = (String)spdProps.get(key);
						if (key != null && key.length() > 0 && value != null && value.length() > 0) {
							jobInfo.i_artifactURI += "&"+key+"="+URLEncoder.encode(value, "UTF-8");
						}
					}					
				}
				
			} else {
				//  Submit the work to the process management service
				ProcessManagement service = getProcessService();
		        securityToken.updateServiceSecurity(service);
				//remove prior eventId
				c_executingJobs.remove(eventId);
				//track the job under the id returned by the service
				eventId = service.submitWork(jobInfo.i_workSpec);
				c_executingJobs.put(eventId, jobInfo);
				
			}
			JobInfo completedJob = waitForJobInfo(eventId);
			if (completedJob != null && completedJob.i_artifactURI != null) {
				details = new ExecutionDetails();				
				details.setExecutionState(EventExecutionState.ENDED);
				details.setExecutionSuccess(true);
				String[] artifacts = new String[1];
				artifacts[0] = completedJob.i_artifactURI;
				details.setArtifactLocation(artifacts);
				//  The temp file created on the server is no longer required
				File tempFile = new File(completedJob.i_exeParams.getOutputFilename());
				if (tempFile.exists())
				{
					tempFile.delete();
				}
				
			} else {
				details = getExecutionDetails(securityToken,eventId);
			}

			if (c_logger.isInfoEnabled()) {
				c_logger.info("Waited " + (System.currentTimeMillis() - start) + 
						" milliseconds for " + spdContents.getTitle() + " to finish.");
			}
		} else {
			c_logger.error("Statistics server connection error during executing syntax.");
		}
		return details;
		
	}

	private static String genCallbackURL(HttpServletRequest request,String tempFile) 
	{
		
	    String url = new StringBuilder()
	    .append(request.getScheme()).append("://")
	    .append(request.getLocalName()).append(":")
	    .append(request.getLocalPort())
	    .append(request.getRequestURI()).append("?")
	    .append("actionName").append("=").append("StoreOutputAction")
	    .append("&tempfile=")
	    .append(HTMLUtil.encodeURLParm(tempFile))
	    .toString();

	    return url;
	}
	
	private static JobInfo waitForJobInfo(String eventId) throws InterruptedException
	{
		JobInfo jobInfo = c_executingJobs.get(eventId);
		if (jobInfo != null)
		{
			try {
				synchronized(jobInfo) {
					if (!jobInfo.i_isDone) {
						jobInfo.wait(120000 * 2);	// wait timeout of 4 minutes
					}
				}
			} finally {
				c_executingJobs.remove(eventId);
			}
		}
		return jobInfo;
	}
	
	private static ExecutionDetails getExecutionDetails(SecurityToken securityToken, String eventId) throws Exception {
		final int MAX_RETRY = 10;
		final long POLLING_DELAY_SECONDS = 2;
		        
        ProcessManagement prms = getProcessService();
        securityToken.updateServiceSecurity(prms);

        JobStatus runningState;
        ExecutionDetails details;
        int count = 0;
        do{
        	Thread.sleep(POLLING_DELAY_SECONDS * 1000);//lets just wait a while for job status to update as it happens asynchronously
            //get details about the execution; check for status readiness
            details = prms.getExecutionDetails(eventId, DeliveryType.STRING);
            runningState = checkStatus(details);

            count++;
        }while(runningState == JobStatus.running && count < MAX_RETRY);
        
        return details;

	}

	public static JobStatus checkStatus(ExecutionDetails details)
    {
		JobStatus status = JobStatus.running;
        EventExecutionState state = details.getExecutionState();
        switch(state.getType())
        {
        case 4:
        	if(!details.getExecutionSuccess() && !details.getExecutionWarning())//neither success nor warning means the job failed
        		status = JobStatus.failed;
        	else{
        		status = JobStatus.success;
        	}
        	break;
        case 6:
        case 7:
            status = JobStatus.failed; //break out of loop
            break;
        default:
        	break;
        }
        return status;
	}
    
    /**
     * Handle a job completion notification from prms
     * @param request Request information from the calling class.
     */
    public static void onCompletionNotification(HttpServletRequest request)
    {
    	String eventId = request.getParameter(SpssbParameters.SPSSB_EXECUTIONID.toString());
    	JobInfo jobInfo;
    	synchronized(c_executingJobs) {
    		jobInfo = c_executingJobs.get(eventId);
    	}
    	if (jobInfo != null)
    	{
    		//  Save the artifact id and wake up the waiting thread
    		jobInfo.i_artifactURI = request.getParameter(SpssbParameters.SPSSB_ARTIFACT_URI.toString());

    		synchronized(jobInfo) {
    			jobInfo.i_isDone = true;
   				jobInfo.notify();
    		}
    	}
    	
    }
    
	
	
	/**
	 * Returns the value of the specified parameter.
	 * @param key Parameter name to retrieve.
	 * @return String The value of the parameter.  If the property is not present, a null is returned.
	 */
	private String getProperty(String key)
	{	
		Object value = i_parameters.get(key);
		if (value == null){
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if(value instanceof String[] ){
			if (((String [])value).length > 0){
				return ((String [])value)[0];
			}
		}
		return null;
	}
	
	/**
	 * Escape single quotes in a value.
	 * @param value Text to modify
	 * @return String Modifed text
	 */
	private String escapeQuotes(String value)
	{
		//  Double all the single quotes
        return value.replaceAll("'","''");
	}

	/**
	 * Check that a dataset name consists only of characters allowed in a name.
	 * @param name Dataset name
	 * @return String The dataset name
	 */
	private static String datasetName(String name)
	{
		if (name.length() == 0) {
			throw new IllegalArgumentException("Invalid dataset name");
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && "_.@#$".indexOf(c) < 0) {
				throw new IllegalArgumentException("Invalid dataset name");
			}
		}
		return name;
	}
}
