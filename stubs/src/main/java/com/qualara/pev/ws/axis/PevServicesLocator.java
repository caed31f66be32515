/*
 * Stand-in for the enterprise-view metadata service's locator: the port reads the dataset dictionary
 * (format in PevMetaDataType) at the query's location: a file: URI, or a repository URI
 * (spsscr:///?id=<id> or spsscr:///<path>, optionally #m.<marker> or #l.<label>) read through the
 * repository stand-in as the user the token hands it. The URL is not contacted.
 */
package com.qualara.pev.ws.axis;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.soap.AttachmentPart;

import org.apache.axis.client.Stub;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.pev.Metadata;
import com.qualara.pev.schema.MetadataQuery;
import com.qualara.pev.schema.PevMetaDataType;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Identifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.DeliveryType;
import com.qualara.repository.ws.axis.ContentRepositoryServiceLocator;

public class PevServicesLocator {

	/**
	 * In this stub the url argument is ignored, and each call returns a new port that reads
	 * dataset dictionaries from a file or the repository. A JAX-RPC service locator's getter that
	 * takes a URL instead binds the port it returns to that address, and calls on the port go to
	 * the service there.
	 */
	public Metadata getMetadata(URL url) {
		return new MetadataStub();
	}

	private static class MetadataStub extends Stub implements Metadata {

		@Override
		public PevMetaDataType getVariableMetadata(MetadataQuery query) throws RemoteException {
			try {
				URI uri = new URI(query.getLocation());
				try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(new java.io.File(uri))
						: readRepositoryFile(uri)) {
					return new PevMetaDataType(in);
				}
			} catch (Exception e) {
				throw new RemoteException("Cannot read the dataset " + query.getLocation(), e);
			}
		}

		private InputStream readRepositoryFile(URI uri) throws Exception {
			ContentRepository repository = new ContentRepositoryServiceLocator()
					.getContentRepository(ServiceServices.getURL("repository/ContentRepository"));
			((Stub) repository).setUsername(getUsername());
			((Stub) repository).setPassword(getPassword());
			String query = uri.getQuery();
			Identifier identifier = query != null && query.startsWith("id=") ? new ResourceID() : new ResourcePath();
			identifier.setValue(identifier instanceof ResourceID ? query.substring(3) : uri.getPath());
			IdentificationSpecifier id = new IdentificationSpecifier();
			id.setIdentifier(identifier);
			String fragment = uri.getFragment();
			if (fragment != null) {
				id.setVersion(new Version());
				if (fragment.startsWith("m.")) {
					id.getVersion().setMarker(fragment.substring(2));
				} else {
					id.getVersion().addLabel(fragment.substring(2));
				}
			}
			repository.getFile(id, DeliveryType.MIME, null);
			return ((AttachmentPart) ((Stub) repository).getAttachments()[0]).getDataHandler().getInputStream();
		}
	}
}
