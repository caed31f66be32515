/*
 * Stand-in for the content repository's Axis client stub: answers the port's calls from the
 * repository folder it was opened on. A file read by getFile comes back as this stub's attachment,
 * whose content id is the href of the file's binary content. Saved views are generic metadata of a
 * file: updateResource applies ADD_VIEWS/DELETE_VIEWS commands, getBulkResourceMetadata answers the
 * GET_ALL_VIEWS, GET_PART_VIEWS and GET_VIEW_DATA queries. createResource answers the file's id with
 * the marker of the version it added.
 */
package com.qualara.repository.ws.axis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.OctetStream;
import org.apache.axis.attachments.OctetStreamDataSource;
import org.apache.axis.client.Stub;
import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.qualara.configsys.Configuration;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.schema.Attachment;
import com.qualara.repository.schema.Author;
import com.qualara.repository.schema.BinaryContent;
import com.qualara.repository.schema.CreationDate;
import com.qualara.repository.schema.ExpirationDate;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.Folder;
import com.qualara.repository.schema.GenericMetadata;
import com.qualara.repository.schema.GenericStringMetadata;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MetadataBase;
import com.qualara.repository.schema.MimeType;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.SelectedMetadata;
import com.qualara.repository.schema.Title;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.DeliveryType;
import com.qualara.repository.schema.types.HierarchyType;
import com.qualara.repository.ws.axis.RepositoryFolder.Content;
import com.qualara.repository.ws.axis.RepositoryFolder.Entry;

/**
 * Answers every port call from the repository folder it was opened on, not by sending a SOAP
 * request to the service as a generated Axis stub does. Each call looks its resource up with the
 * folder's find and version. File bytes, saved views and created files all live in that folder,
 * and view reads and writes lock on it.
 */
class ContentRepositoryStub extends Stub implements ContentRepository {

	private RepositoryFolder i_folder;

	ContentRepositoryStub(RepositoryFolder folder) {
		i_folder = folder;
	}

	@Override
	public ResourceSpecifier getResource(IdentificationSpecifier id) throws RemoteException {
		Entry entry = i_folder.find(id.getIdentifier());
		return specifier(resource(entry, i_folder.version(entry, id.getVersion())));
	}

	@Override
	public ResourceSpecifier getFile(IdentificationSpecifier id, DeliveryType deliveryType, SelectedMetadata metadata)
			throws RemoteException {
		Entry entry = i_folder.find(id.getIdentifier());
		Content content = i_folder.version(entry, id.getVersion());
		Resource resource = resource(entry, content);
		// Hands the file's bytes back through this stub's own attachment list, with the binary
		// content's href as the content id, where a generated Axis stub takes them from the
		// service's response. The attachments are cleared first, so a call with no content leaves
		// none behind.
		clearAttachments();
		if (content != null) {
			try {
				byte[] bytes = i_folder.bytes(content);
				if (RepositoryFolder.CREDENTIAL.equals(entry.i_type) && id.getEncryptionKey() != null) {
					bytes = encryptPasswords(bytes, id.getEncryptionKey().getKey());
				}
				String href = "cid:" + entry.i_id + "." + content.i_marker;
				AttachmentPart part = new AttachmentPart(new DataHandler(
						new OctetStreamDataSource(entry.i_title, new OctetStream(bytes))));
				part.setContentId(href);
				addAttachment(part);
				BinaryContent binaryContent = new BinaryContent();
				binaryContent.addAttachment(new Attachment(href));
				((File) resource).setBinaryContent(binaryContent);
			} catch (Exception e) {
				throw new RemoteException("Cannot read " + entry.i_path, e);
			}
		}
		return specifier(resource);
	}

	@Override
	public ResourceSpecifier[] getBulkResourceMetadata(IdentificationSpecifier[] ids, SelectedMetadata metadata)
			throws RemoteException {
		ResourceSpecifier[] result = new ResourceSpecifier[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Entry entry = i_folder.find(ids[i].getIdentifier());
			Resource resource = resource(entry, i_folder.version(entry, ids[i].getVersion()));
			if (metadata != null && resource instanceof File) {
				synchronized (i_folder) {
					queryViews(entry, metadata.getMetadataBase(), (File) resource);
				}
			}
			result[i] = specifier(resource);
		}
		return result;
	}

	@Override
	public ResourceSpecifier[] getChildren(IdentificationSpecifier id, SelectedMetadata metadata)
			throws RemoteException {
		List<ResourceSpecifier> result = new ArrayList<ResourceSpecifier>();
		for (Entry child : i_folder.children(i_folder.find(id.getIdentifier()))) {
			result.add(specifier(resource(child, i_folder.version(child, null))));
		}
		return result.toArray(new ResourceSpecifier[0]);
	}

	@Override
	public IdentificationSpecifier getIdentificationSpecifier(String resourceId) {
		// Builds the specifier locally, without asking the service and without checking that the
		// id exists.
		IdentificationSpecifier id = new IdentificationSpecifier();
		id.setIdentifier(new ResourceID());
		id.getIdentifier().setValue(resourceId);
		return id;
	}

	@Override
	public String[] getVersionLabels(IdentificationSpecifier id) throws RemoteException {
		List<String> labels = new ArrayList<String>();
		for (Content content : i_folder.find(id.getIdentifier()).i_versions) {
			labels.addAll(content.i_labels);
		}
		return labels.toArray(new String[0]);
	}

	@Override
	public String getVersion() {
		// Reads repository.version from the local configuration instead of asking the service.
		return Configuration.getPropertyValue("repository.version");
	}

	@Override
	public void updateResource(IdentificationSpecifier id, ResourceSpecifier resource) throws RemoteException {
		Entry entry = i_folder.find(id.getIdentifier());
		List<Map<String, String>> commands = new ArrayList<Map<String, String>>();
		for (GenericMetadata metadata : ((File) resource.getResource()).getGenericMetadata()) {
			if ("COMMAND".equals(metadata.getName())) {
				commands.add(new HashMap<String, String>());
			}
			String value = metadata instanceof GenericStringMetadata ? ((GenericStringMetadata) metadata).getValue()
					: null;
			if (!commands.isEmpty()) {
				commands.get(commands.size() - 1).put(metadata.getName(), value == null ? "" : value);
			}
		}
		synchronized (i_folder) {
			for (Map<String, String> command : commands) {
				String key = command.get("partid") + "/" + command.get("name");
				String action = command.remove("COMMAND");
				if ("ADD_VIEWS".equals(action)) {
					entry.i_views.put(key, command);
				} else if ("DELETE_VIEWS".equals(action)) {
					entry.i_views.remove(key);
				}
			}
		}
	}

	@Override
	public IdentificationSpecifier createUniqueSubmittedFolder(String workName) {
		return getIdentificationSpecifier(i_folder.createUniqueFolder(workName, getUsername()).i_id);
	}

	@Override
	public IdentificationSpecifier createResource(IdentificationSpecifier parentFolder, ResourceSpecifier resource)
			throws RemoteException {
		File file = (File) resource.getResource();
		Entry folder = i_folder.find(parentFolder.getIdentifier());
		if (!RepositoryFolder.FOLDER.equals(folder.i_type)) {
			throw new ResourceNotFoundException("Not a folder: " + folder.i_path);
		}
		Date expires = file.getExpirationDate() != null ? file.getExpirationDate().getValue() : null;
		Entry entry = i_folder.addFile(folder, file.getTitle().getValue(), file.getMimeType().getValue(),
				file.getAuthor() != null ? file.getAuthor().getValue() : getUsername(), expires,
				file.getBinaryContent().getContent());
		IdentificationSpecifier id = getIdentificationSpecifier(entry.i_id);
		id.setVersion(new Version());
		id.getVersion().setMarker(entry.i_versions.get(entry.i_versions.size() - 1).i_marker);
		return id;
	}

	/** Adds to the file the views that the GET_* query among the selected metadata asks for. */
	private static void queryViews(Entry entry, List<MetadataBase> selected, File file) {
		String query = null;
		String partId = null;
		String name = null;
		for (MetadataBase metadata : selected) {
			if (metadata instanceof GenericMetadata) {
				String value = metadata instanceof GenericStringMetadata
						? ((GenericStringMetadata) metadata).getValue() : null;
				if ("name".equals(((GenericMetadata) metadata).getName())) {
					name = value;
				} else {
					query = ((GenericMetadata) metadata).getName();
					partId = value;
				}
			}
		}
		for (Map<String, String> view : entry.i_views.values()) {
			boolean ofPart = Objects.equals(partId, view.get("partid"));
			if ("GET_ALL_VIEWS".equals(query) || "GET_PART_VIEWS".equals(query) && ofPart) {
				file.addGenericMetadata(metadata(view.get("name"), view.get("partid") + "~~~" + view.get("description")));
			} else if ("GET_VIEW_DATA".equals(query) && ofPart && Objects.equals(name, view.get("name"))) {
				for (Map.Entry<String, String> field : view.entrySet()) {
					file.addGenericMetadata(metadata(field.getKey(), field.getValue()));
				}
			}
		}
	}

	/** The credential XML with each password element encrypted with the public key and marked so. */
	private static byte[] encryptPasswords(byte[] xml, String publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml));
		NodeList passwords = document.getElementsByTagName("password");
		for (int i = 0; i < passwords.getLength(); i++) {
			Element password = (Element) passwords.item(i);
			if (!"true".equals(password.getAttribute("encrypted"))) {
				byte[] encrypted = cipher.doFinal(password.getTextContent().getBytes(StandardCharsets.UTF_8));
				password.setTextContent(Base64.encodeBase64String(encrypted));
				password.setAttribute("encrypted", "true");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	private static Resource resource(Entry entry, Content content) {
		Resource resource = RepositoryFolder.FOLDER.equals(entry.i_type) ? new Folder() : new File();
		resource.setResourceID(new ResourceID());
		resource.getResourceID().setValue(entry.i_id);
		resource.setResourcePath(new ResourcePath());
		resource.getResourcePath().setValue(entry.i_path);
		if (RepositoryFolder.CREDENTIAL.equals(entry.i_type)) {
			resource.getResourcePath().setHierarchyType(HierarchyType.CREDENTIAL);
		}
		resource.setTitle(new Title());
		resource.getTitle().setValue(entry.i_title);
		resource.setDescription(entry.i_description);
		resource.setCreationDate(new CreationDate());
		resource.getCreationDate().setValue(entry.i_created);
		resource.setModificationDate(entry.i_created);
		if (content != null) {
			resource.setVersion(new Version());
			resource.getVersion().setMarker(content.i_marker);
			for (String label : content.i_labels) {
				resource.getVersion().addLabel(label);
			}
		}
		if (resource instanceof File) {
			File file = (File) resource;
			file.setMimeType(new MimeType());
			file.getMimeType().setValue(entry.i_mimeType);
			file.setAuthor(new Author());
			file.getAuthor().setValue(entry.i_author);
			if (entry.i_expires != null) {
				file.setExpirationDate(new ExpirationDate());
				file.getExpirationDate().setValue(entry.i_expires);
			}
		}
		return resource;
	}

	private static ResourceSpecifier specifier(Resource resource) {
		ResourceSpecifier specifier = new ResourceSpecifier();
		specifier.setResource(resource);
		return specifier;
	}

	private static GenericStringMetadata metadata(String name, String value) {
		GenericStringMetadata metadata = new GenericStringMetadata();
		metadata.setName(name);
		metadata.setValue(value);
		return metadata;
	}
}
