package com.qualara.peb.spd.util;

import com.qualara.configsys.Configuration;
import com.qualara.cop.schema.ClusterCriteria;
import com.qualara.cop.schema.ClusterId;
import com.qualara.cop.schema.ManagedServer;
import com.qualara.cop.schema.PropertyValue;
import com.qualara.cop.schema.Request;
import com.qualara.cop.schema.ServerCluster;
import com.qualara.cop.schema.ServiceRequest;
import com.qualara.cop.util.ManagedServerHelper;
import com.qualara.cop.ws.ServiceLocator;
import com.qualara.cop.ws.axis.RoutingService;
import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.java_client.core.webapp.ServerConnectionInfo;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorks;
import com.qualara.peb.spd.exception.SpdMessageException;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.peb.svws.engine.CredentialContent;
import com.qualara.security.http.HttpSecurityUtil;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;
import com.qualara.setup.component.services.Services;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Per-request helper that resolves statistics server connections and translated messages from the
 * request's session and security token. Both constructors throw SpdMessageException when no token
 * is available.
 */
public class ServerConnectionUtil {

	private HttpServletRequest i_request = null;
	/**
	 * Messages are looked up in the JVM default locale, not the request locale. Only the
	 * pseudo-translation prefix uses the request's language.
	 */
	private I18nText i_i18n = StringWorks.getI18nText(Locale.getDefault());

	private ContentResolver i_contentResolver = null;
	private SecurityToken i_securityToken = null;

	/**
	 * Setting the statistics server session in HTTP Session
	 */
	public final static String SPDPROP_STATISTICS_SERVER_SESSION = "statistics.server.session";

	/**
	 * Setting a Statistics Server Backend Session Identifier 
	 */
	private final static int STATISTICS_BACKEND_IDENTIFIER = 13579;
	
	private static Logger c_logger = Logger.getLogger(ServerConnectionUtil.class);

	/**
	 * In language debug mode, translations are prefixed with a pseudo-translation marker
	 */
	private static boolean c_usePseudo = System.getProperty("com.qualara.language.debugMode") != null;

	
	public ServerConnectionUtil(HttpServletRequest aRequest) throws Exception {
		i_request = aRequest;


		// The token comes from the request. The content resolver built from it later supplies the
		// configured credential.
		i_securityToken = HttpSecurityUtil.getSecurityToken(aRequest);
		if (i_securityToken == null)
		{
			String message = getTranslation("svws/errorMissingLogonCredential");
			throw new SpdMessageException(message);
		}

		i_contentResolver = ContentResolver.contentResolverFactory(aRequest, i_securityToken);

	}

	/**
	 * Create the utility with an explicitly supplied security token.
	 * 
	 * @param aRequest the HTTP request
	 * @param securityToken the security token to use
	 */
	public ServerConnectionUtil(HttpServletRequest aRequest, SecurityToken securityToken ) throws Exception {

		i_request = aRequest;

		i_securityToken = securityToken;

		if (i_securityToken == null)
		{
			String message = getTranslation("svws/errorMissingLogonCredential");
			throw new SpdMessageException(message);
		}

		i_contentResolver = ContentResolver.contentResolverFactory(aRequest, i_securityToken);

	}

	public String getPESUser()
	{
		// Null when the session holds no username. getSession() creates a session if none exists.
		return (String)i_request.getSession().getAttribute("username");
	}

	public String getPESPassword()
	{
		return (String)i_request.getSession().getAttribute("password");
	}
	
	public String getTranslation(String sMessage)
	{
		String translatedString = i_i18n.get(sMessage);
		// A lookup that returns the key itself counts as a missing resource, and the key is still
		// returned.
		if(translatedString.equals(sMessage))
			c_logger.warn("Translation resource not found for " + sMessage);

		// Debug mode is read once at class load. It prefixes the request's language and a marker
		// character.
		if (c_usePseudo)
			translatedString =  i_request.getLocale().getLanguage() + "\u5040 " + translatedString;
		
		return translatedString;
	}
	

	/**
	 * Get a statistics server connection. 
	 * NOTES:	1) If it already has a connection in session.attribute,
	 * 			   return the connection in session.attribute.
	 * 			2) Retrieve the server connection from ServerConnectionMgr, which keeps all server connections for a JVM node.
	 * 			   If it exists and is still connected, return it.
	 *			3) Otherwise create a connection, trying the credentials in the following order:
	 *				a)	the PES user/password stored in the HTTP session
	 *				b)	the security token user/password, if the token's provider is not native
	 *				c)	the configured statistics server credential
	 */
	public ServerConnection getStatisticsServerConnection() throws Exception
	{
		// Check the server connection in session
		ServerConnection aServerConnection = (ServerConnection) i_request.getSession().getAttribute(SPDPROP_STATISTICS_SERVER_SESSION);

		// The session attribute is set only on the configured-credential path. Otherwise the
		// per-JVM manager is consulted by session id.
		if (aServerConnection == null || !aServerConnection.isConnected())		
		{
			aServerConnection = ServerConnectionMgr.getServerConnection(i_request.getSession().getId());
		}
		
		if (aServerConnection != null && aServerConnection.isConnected())
		{
			return aServerConnection;
		}
		
		// Build server credentials to create a server connection
		String server = "";
		int port = 0;
		boolean isSSL = false;
		String statServerId = this.getConfigurationWithOverrides("statistics.server");
		ManagedServer managedServer = null;
		// An empty or absent statistics.server setting selects the default managed server. With no
		// server found, null is returned and no credentials are tried.
		if (statServerId == null || statServerId.length() == 0)
		{
			managedServer 	 = getDefaultManagedServer(); 
		}
		else
			managedServer = getManagedServer(statServerId);

		if (managedServer != null)		
		{
			// Load the server connection details for a managed server
			server  = ManagedServerHelper.getHostName(managedServer);
			port 	= ManagedServerHelper.getPortNumber(managedServer);
			isSSL    = ManagedServerHelper.getSSLValue(managedServer);
		}
		else
		{
			c_logger.error("Could not found correct server definition for object id " + statServerId);
			return null;
		}

		// Get a new server connection based on the server details and credentials
		ServerConnectionMgr.setBackendIdentifier(STATISTICS_BACKEND_IDENTIFIER);
		// The backend identifier is already set before any getServerConnection call below.
		String sessionID = i_request.getSession().getId();
		String username = this.getPESUser();
		String password = this.getPESPassword();
		String domain   = "";
		ServerConnectionInfo serverConnectionInfo = null;
		// Credential order is the session PES user, then the token user, then the configured
		// credential. An empty username or password skips a step.
		if (username != null && username.length() > 0 && password != null && password.length() > 0)
		{
	
			serverConnectionInfo = new ServerConnectionInfo(server, port, isSSL, username, password, domain);

			aServerConnection = ServerConnectionMgr.getServerConnection(sessionID, serverConnectionInfo);
		}

		// No connection yet. For a non-native provider, try the token user/password
		if ((aServerConnection == null || !aServerConnection.isConnected()) && i_securityToken instanceof UserNameToken)
		{
			String provider = ((UserNameToken)i_securityToken).getProvider();
			if (provider != null && !provider.equals("Native"))
			{
				username = ((UserNameToken)i_securityToken).getUsername();
				password = ((UserNameToken)i_securityToken).getPassword();
				domain   = "";
				if (username != null && username.length() > 0 && password != null && password.length() > 0)
				{
					serverConnectionInfo = new ServerConnectionInfo(server, port, isSSL, username, password, domain);
					aServerConnection = ServerConnectionMgr.getServerConnection(sessionID, serverConnectionInfo);
				}
			}
		}

		// No connection yet. Try the configured credential
		if (aServerConnection == null || !aServerConnection.isConnected())
		{
			// Reached only when no connected connection exists. The setting becomes the
			// scheme-specific part of a scheme-less URI passed to the content resolver.
			String statServerCred = this.getConfigurationWithOverrides("statistics.server.credential");
			URI credentialURI = new URI(null,statServerCred,null);
			CredentialContent credContent = i_contentResolver.getCredentialContentObject(credentialURI);

			if (credContent != null)
			{
				username = credContent.getCredential().getUsername();
				password = credContent.getCredential().getPassword();
				domain 	 = credContent.getDomain();
		
				serverConnectionInfo = new ServerConnectionInfo(server, port, isSSL, username, password, domain);
				aServerConnection = ServerConnectionMgr.getServerConnection(sessionID, serverConnectionInfo);
				
				// Only a connection from the configured credential is cached in the session
				// attribute.
				if (aServerConnection != null)
					i_request.getSession().setAttribute(SPDPROP_STATISTICS_SERVER_SESSION, aServerConnection);
			}
		}

		if (aServerConnection != null)
		{
			// Applied only to newly obtained connections. Reused ones were returned earlier and
			// keep their settings.
			setServerConnectionTimeout();

			// set the server connection be unicode on
			aServerConnection.setUnicodeOn();
		}
		return aServerConnection;
	}
	
	private void setServerConnectionTimeout()
	{
		String aSession = i_request.getSession().getId();

		// set the default session timeout (minutes) available for a server connection
		int sessiontimeout = 20;
		// The value is in minutes. An empty, missing or unparseable value gives 20, passed on as
		// 20 * 60 * 1000 = 1,200,000 ms.
		String timeout = Configuration
				.getPropertyValue("customDialog.statistics.server.sessiontimeout");
		if (timeout != null && timeout.length() > 0)
		{
			try
			{
				sessiontimeout = Integer.parseInt(timeout);
			}
			catch (Exception e)
			{
				sessiontimeout = 20;
			}
		}
		// Values above 35791 minutes overflow int in this multiplication. Zero and negative values
		// pass through unchanged.
		ServerConnectionMgr.setServerConnectionTimeout(aSession, sessiontimeout * 60 * 1000);
	}
	
	/**
	 * Retrieve Managed Server pointer. For statistics server, it is a Service or a ServerCluster.
	 * 	
	 * @param serverId server name, or a "spsscr:///?id=" reference
	 * @return the managed server, or null if none is found
	 * @throws Exception
	 */
	private ManagedServer getManagedServer(String serverId) throws Exception 
	{
		ManagedServer serviceContainer = null;
		
		RoutingService rs = ServiceLocator.getRoutingService();
		i_securityToken.updateServiceSecurity(rs);
		
		
		if (!serverId.startsWith("spsscr:///?id="))
		{
			Request aRequest = new Request();
			ServerCluster[] servers = rs.getServerClusters(aRequest);
			// Only the first cluster whose name matches is tried. If it has no SPSSServer service,
			// the services list is searched by name and type.
			for(ServerCluster sc : servers) 
			{
				if (sc.getName().equals(serverId))
				{
					ClusterCriteria cc = new ClusterCriteria();
					ClusterId clusterId = new ClusterId();
					clusterId.setId(sc.getIdentifier());
					cc.setClusterId(clusterId);
					cc.setType("ModelManagement.SPSSServer");
					serviceContainer = rs.getServiceFromServerCluster(cc);
					if (serviceContainer != null)
						return serviceContainer;
					break;
				}
			}

			PropertyValue[] pValue = new PropertyValue[0];
			ManagedServer[] services = rs.getServices(pValue);
			for(ManagedServer svc : services) 
			{
				if (svc.getName().equals(serverId) && svc.getServiceType().equals("ModelManagement.SPSSServer") )
				{
					serviceContainer = svc;
					return serviceContainer;
				}
			}
		}
		else
		{
			serverId = serverId.substring("spsscr:///?id=".length());
			
			ServiceRequest sReq = new ServiceRequest();
			sReq.setId(serverId);
			// The id is tried first as a service id, then as a cluster id. Null when neither
			// matches.
			serviceContainer = rs.getServiceById(sReq);
			if (serviceContainer != null)
				return serviceContainer;
			
			
			ClusterCriteria cc = new ClusterCriteria();
			ClusterId clusterId = new ClusterId();
			clusterId.setId(serverId);
			cc.setClusterId(clusterId);
			cc.setType("ModelManagement.SPSSServer");
			serviceContainer = rs.getServiceFromServerCluster(cc);
			if (serviceContainer != null)
				return serviceContainer;
		}
			
		return serviceContainer;
	}

	/**
	 * Search order is the first cluster with an SPSSServer service, then a service looked up by
	 * type, then the first listed service of that type. Null when none exists.
	 */
	private ManagedServer getDefaultManagedServer() throws Exception 
	{
		ManagedServer serviceContainer = null;
		
		RoutingService rs = ServiceLocator.getRoutingService();
		i_securityToken.updateServiceSecurity(rs);

		// Look for a Cluster having managed Server of type SPSSServer
		Request aRequest = new Request();
		ServerCluster[] servers = rs.getServerClusters(aRequest);
		
		for(ServerCluster sc : servers) 
		{
			ClusterCriteria cc = new ClusterCriteria();
			ClusterId clusterId = new ClusterId();
			clusterId.setId(sc.getIdentifier());
			cc.setClusterId(clusterId);
			cc.setType("ModelManagement.SPSSServer");
			serviceContainer = rs.getServiceFromServerCluster(cc);
			if (serviceContainer != null)
			{
				return serviceContainer;
			}
		}

		// Look for a Service of type SPSSServer
		ServiceRequest serviceRequest = new ServiceRequest();
		serviceRequest.setType("ModelManagement.SPSSServer");
		PropertyValue[] pValue = new PropertyValue[0];
		
		serviceContainer = rs.getService(serviceRequest, pValue);
		
		// If none of above works, return the first SPSSServer service available
		if (serviceContainer == null)
		{
			ManagedServer[] services = rs.getServices(pValue );
			for(ManagedServer svc : services) 
			{
				if (svc.getServiceType() != null
						&& svc.getServiceType().equals("ModelManagement.SPSSServer"))
				{
					serviceContainer = svc;
					break;
				}
			}
		}
		return serviceContainer;
	}
	
	
	private String getConfigurationWithOverrides(String  propertyName)
	{
		String returnVal = null;
		
		if (returnVal == null  || returnVal.length() == 0)
		{
			// Every setting is read with the "customDialog." prefix, e.g. "statistics.server"
			// reads "customDialog.statistics.server".
			returnVal = Configuration.getPropertyValue("customDialog." + propertyName);
		}
		
		return returnVal;
	}
	
	/**
	 * Set up the statistics environment on non-Windows systems by copying
	 * jvmcfg.ini from the component's statisticsPortal/bin to ./bin.
	 * 
	 */
	public static void setStatisticsEnvironment()
	{
		// Setting up statistics environment for Unix
		try
		{
			// Does nothing on Windows. Paths are relative to the process working directory, and
			// failures are printed, never thrown.
			File stasBaseDir = Services.getComponentDirectory(GUID);
			if ( getOSType() == OSType.WIN)
			{
				return;
			}

			// Source folder of jvmcfg.ini in the component base dir
			String srcJVMCfg = stasBaseDir.getAbsolutePath() + File.separatorChar + "statisticsPortal" + File.separatorChar + "bin";
			// Create ./bin dir and copy ../statisticsPortal/bin/jvmcfg.ini to ./bin
			File binDir = new File("./bin");
			if (!binDir.exists())
			{
				// Create 
				binDir.mkdir();
			}
			
			File binLangDir = new File("./bin/lang");
			binLangDir.mkdir();
			if (!binLangDir.exists())
			{
				binLangDir.mkdir();
			}
			
			// Copy to working directory
			File destJVMCfg = new File("./bin/jvmcfg.ini");
			// An existing ./bin/jvmcfg.ini is never overwritten. The copy passes through a String,
			// decoded and re-encoded with the platform default charset.
			if(!destJVMCfg.exists())
			{				
				ByteArrayOutputStream syntaxStreamOut  = new ByteArrayOutputStream();
				try (FileInputStream fis = new FileInputStream(srcJVMCfg + "/jvmcfg.ini")) {
				   byte[] buf = new byte[1024];
				   int i = 0;
				   while ((i=fis.read(buf)) != -1) {
					   syntaxStreamOut.write(buf, 0, i);
				   }
				}
				
				try (BufferedWriter streamOut = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( destJVMCfg ) ) )) {
					streamOut.write( syntaxStreamOut.toString() );
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	private static String GUID = "DAE54398-3D38-4570-9D6D-6F0868EFB8B0";
	public enum OSType {UNKNOWN, WIN, MAC, LINUX, AIX, HPUX, SOLARIS}
	
	public static OSType getOSType()
	{
		OSType iOSType = null;
		if(iOSType == null) 
		{
			// A missing os.name is treated as Windows. Matching is on the lowercased prefix and is
			// recomputed on every call.
			String osTypeStr = System.getProperty("os.name", "Windows").toLowerCase();
				
			if(osTypeStr.startsWith("win")) 
			{
				iOSType = OSType.WIN;
			}
			else if(osTypeStr.startsWith("mac os x")) 
			{
				iOSType = OSType.MAC;
			}
			else if(osTypeStr.startsWith("linux")) 
			{
				iOSType = OSType.LINUX;
			}
			else if(osTypeStr.startsWith("aix")) 
			{
				iOSType = OSType.AIX;
			}
			else if(osTypeStr.startsWith("hp-ux")) 
			{
				iOSType = OSType.HPUX;
			}
			else if(osTypeStr.startsWith("sunos")) 
			{
				iOSType = OSType.SOLARIS;
			}
			else {
				iOSType = OSType.UNKNOWN;
				// Unrecognised systems return UNKNOWN, and the assert fails only when assertions
				// are enabled.
				assert(false);
			}
		}
	    
		return iOSType;
	}

}
