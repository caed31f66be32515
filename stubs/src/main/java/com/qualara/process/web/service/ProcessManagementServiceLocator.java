/*
 * Stand-in (plain) for the process-management service's locator; the URL is not contacted. Its port
 * runs a submitted statistics syntax work (attributes named by SpssbParameters) at once: it logs in
 * to the statistics-server stand-in as the work's server (the routing configuration's server of
 * that name, else its first server, with that server's configured login), sends it the syntax,
 * stores the output document written at the work's output file in a new submitted folder of the
 * repository stand-in, as the port's user, and keeps the execution details (ended, success, the
 * syntax as log, the output's URI) by execution id for the life of the JVM. A second later, once the
 * caller holds the answered id, a thread of its own calls the work's completion URL with the
 * execution id and, when stored, the output's URI, signing in with the port's user.
 */
package com.qualara.process.web.service;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.cop.schema.ManagedServer;
import com.qualara.cop.schema.PropertyValue;
import com.qualara.cop.util.ManagedServerHelper;
import com.qualara.cop.ws.ServiceLocator;
import com.qualara.java_client.core.webapp.ServerConnection;
import com.qualara.java_client.core.webapp.ServerConnectionInfo;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.java_client.core.webapp.SyntaxExecutionParameters;
import com.qualara.process.scheduling.ExecutionDetails;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.Log;
import com.qualara.process.scheduling.ProcessManagement;
import com.qualara.process.scheduling.WorkSpec;
import com.qualara.process.scheduling.types.DeliveryType;
import com.qualara.process.scheduling.types.EventExecutionState;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.schema.BinaryContent;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MimeType;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.Title;
import com.qualara.repository.uri.SPSSCRURIHelper;
import com.qualara.repository.ws.axis.ContentRepositoryServiceLocator;
import com.qualara.util.UniqueHere;
import com.qualara.xml.work.spssb.schema.SpssbParameters;

public class ProcessManagementServiceLocator {

	private static final Logger c_logger = Logger.getLogger(ProcessManagementServiceLocator.class);
	private static final Map<String, ExecutionDetails> c_details = new ConcurrentHashMap<String, ExecutionDetails>();

	public ProcessManagement getProcessManagement(URL url) {
		return new ProcessManagementStub();
	}

	private static class ProcessManagementStub extends Stub implements ProcessManagement {

		@Override
		public String submitWork(WorkSpec workSpec) {
			String eventId = UniqueHere.createString();
			GenericWork work = workSpec.getWork();
			String syntax = work.getAttributeValue(SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString());
			String outputFile = work.getAttributeValue(SpssbParameters.SPSSB_OUTPUT_FILE_NAME.toString());
			ExecutionDetails details = new ExecutionDetails();
			details.setExecutionState(EventExecutionState.ENDED);
			Log log = new Log();
			log.setLogAsString(syntax);
			details.setLog(log);
			try {
				if (run("process:" + eventId, work.getAttributeValue(SpssbParameters.SPSSB_STATISTICS_SERVER_NAME.toString()),
						syntax, outputFile)) {
					details.setArtifactLocation(new String[] { store(workSpec.getWorkName(), new File(outputFile)) });
					details.setExecutionSuccess(true);
				}
			} catch (Exception e) {
				c_logger.error("Running the work " + workSpec.getWorkName() + " failed", e);
				log.setLogAsString(syntax + "\n" + e);
			}
			c_details.put(eventId, details);
			notifyCompletion(work.getAttributeValue(SpssbParameters.SPSSB_COMPLETION_URL.toString()), eventId, details);
			return eventId;
		}

		@Override
		public ExecutionDetails getExecutionDetails(String eventId, DeliveryType deliveryType) throws RemoteException {
			ExecutionDetails details = c_details.get(eventId);
			if (details == null) {
				throw new RemoteException("Unknown execution id " + eventId);
			}
			return details;
		}

		private boolean run(String key, String serverName, String syntax, String outputFile) throws Exception {
			ManagedServer server = null;
			for (ManagedServer candidate : ServiceLocator.getRoutingService().getServices(new PropertyValue[0])) {
				if (server == null || candidate.getName().equals(serverName)) {
					server = candidate;
				}
			}
			if (server == null) {
				return false;
			}
			ServerConnection connection = ServerConnectionMgr.getServerConnection(key, new ServerConnectionInfo(
					ManagedServerHelper.getHostName(server), ManagedServerHelper.getPortNumber(server),
					ManagedServerHelper.getSSLValue(server), server.getProperty("user"), server.getProperty("password"), null));
			try {
				return connection != null
						&& connection.sendSyntax(syntax, new SyntaxExecutionParameters(true, "en", "en_US", 0, outputFile, "SPW"));
			} finally {
				ServerConnectionMgr.disconnectServerConnection(key);
			}
		}

		private String store(String workName, File output) throws Exception {
			ContentRepository repository = new ContentRepositoryServiceLocator()
					.getContentRepository(ServiceServices.getURL("repository/ContentRepository"));
			((Stub) repository).setUsername(getUsername());
			((Stub) repository).setPassword(getPassword());
			com.qualara.repository.schema.File file = new com.qualara.repository.schema.File();
			file.setMimeType(new MimeType());
			file.getMimeType().setValue("application/x-vnd.spss-statistics-publish");
			file.setTitle(new Title());
			file.getTitle().setValue(output.getName());
			file.setBinaryContent(new BinaryContent());
			file.getBinaryContent().setContent(Files.readAllBytes(output.toPath()));
			ResourceSpecifier resource = new ResourceSpecifier();
			resource.setResource(file);
			IdentificationSpecifier id = repository.createResource(repository.createUniqueSubmittedFolder(workName), resource);
			return SPSSCRURIHelper.getUriWithNoAuthority(id).toString();
		}

		private void notifyCompletion(String completionURL, String eventId, ExecutionDetails details) {
			if (completionURL == null) {
				return;
			}
			String[] artifacts = details.getArtifactLocation();
			String url = completionURL + (completionURL.contains("?") ? "&" : "?") + SpssbParameters.SPSSB_EXECUTIONID + "="
					+ URLEncoder.encode(eventId, StandardCharsets.UTF_8) + (artifacts == null ? ""
							: "&" + SpssbParameters.SPSSB_ARTIFACT_URI + "=" + URLEncoder.encode(artifacts[0], StandardCharsets.UTF_8));
			String credentials = Base64.getEncoder()
					.encodeToString((getUsername() + ":" + getPassword()).getBytes(StandardCharsets.UTF_8));
			Thread thread = new Thread(() -> {
				try {
					Thread.sleep(1000);
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestProperty("Authorization", "Basic " + credentials);
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					c_logger.warn("Calling the completion URL " + url + " failed", e);
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}
}
