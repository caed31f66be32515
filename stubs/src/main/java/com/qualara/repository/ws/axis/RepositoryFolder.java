/*
 * Part of the content repository stand-in: the resources of one repository folder, listed by the
 * folder's index.xml (format in the README) with their content files beside it. Changes (views,
 * new folders, new files and versions) are kept in memory for the life of the JVM, never written.
 */
package com.qualara.repository.ws.axis;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.schema.Identifier;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.HierarchyType;

class RepositoryFolder {

	static final String FOLDER = "folder";
	static final String FILE = "file";
	static final String CREDENTIAL = "credential";

	private static Map<java.io.File, RepositoryFolder> c_folders = new HashMap<java.io.File, RepositoryFolder>();

	/** A folder, file or credential. */
	static class Entry {
		String i_type, i_id, i_path, i_title, i_mimeType, i_author, i_description;
		Date i_created, i_expires;
		List<Content> i_versions = new ArrayList<Content>();
		/** Saved views by part id and name, each as its metadata: name, description, partid, vizml. */
		Map<String, Map<String, String>> i_views = new LinkedHashMap<String, Map<String, String>>();
	}

	/** One version of a file: its marker, labels and bytes (read from the named file on first use). */
	static class Content {
		String i_marker, i_fileName;
		List<String> i_labels = new ArrayList<String>();
		byte[] i_bytes;
	}

	private java.io.File i_folder;

	private List<Entry> i_entries = new ArrayList<Entry>();

	static synchronized RepositoryFolder get(URL url) throws RemoteException {
		try {
			java.io.File folder = new java.io.File(url.toURI()).getCanonicalFile();
			RepositoryFolder repository = c_folders.get(folder);
			if (repository == null) {
				repository = new RepositoryFolder(folder);
				c_folders.put(folder, repository);
			}
			return repository;
		} catch (Exception e) {
			throw new RemoteException("Cannot open the repository at " + url, e);
		}
	}

	private RepositoryFolder(java.io.File folder) throws Exception {
		i_folder = folder;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		NodeList resources = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.File(folder, "index.xml")).getDocumentElement().getChildNodes();
		for (int i = 0; i < resources.getLength(); i++) {
			if (resources.item(i) instanceof Element) {
				Element element = (Element) resources.item(i);
				Entry entry = new Entry();
				entry.i_type = element.getTagName();
				entry.i_id = element.getAttribute("id");
				entry.i_path = element.getAttribute("path");
				entry.i_title = element.getAttribute("title");
				entry.i_mimeType = element.getAttribute("mimeType");
				entry.i_author = element.getAttribute("author");
				entry.i_description = element.getAttribute("description");
				entry.i_created = dateFormat.parse(element.getAttribute("created"));
				NodeList versions = element.getElementsByTagName("version");
				for (int j = 0; j < versions.getLength(); j++) {
					Element version = (Element) versions.item(j);
					Content content = new Content();
					content.i_marker = version.getAttribute("marker");
					content.i_fileName = version.getAttribute("file");
					for (String label : version.getAttribute("labels").split("\\s+")) {
						if (label.length() > 0) {
							content.i_labels.add(label);
						}
					}
					entry.i_versions.add(content);
				}
				i_entries.add(entry);
			}
		}
	}

	/** The resource an id or a path names; a path of the credential hierarchy names only credentials. */
	synchronized Entry find(Identifier identifier) throws ResourceNotFoundException {
		String value = identifier.getValue();
		for (Entry entry : i_entries) {
			if (identifier instanceof ResourcePath
					? value.equals(entry.i_path) && CREDENTIAL.equals(entry.i_type)
							== (((ResourcePath) identifier).getHierarchyType() == HierarchyType.CREDENTIAL)
					: value.equals(entry.i_id)) {
				return entry;
			}
		}
		throw new ResourceNotFoundException("No resource " + value);
	}

	/** The version a marker or a label names, the latest for none or the label LATEST; null for a folder. */
	synchronized Content version(Entry entry, Version version) throws ResourceNotFoundException {
		if (entry.i_versions.isEmpty()) {
			return null;
		}
		if (version == null || version.getLabels().contains("LATEST")) {
			return entry.i_versions.get(entry.i_versions.size() - 1);
		}
		for (Content content : entry.i_versions) {
			if (version.getMarker() != null ? version.getMarker().equals(content.i_marker)
					: content.i_labels.containsAll(version.getLabels())) {
				return content;
			}
		}
		throw new ResourceNotFoundException("No version " + version.getMarker() + version.getLabels() + " of "
				+ entry.i_path);
	}

	synchronized byte[] bytes(Content content) throws IOException {
		if (content.i_bytes == null) {
			content.i_bytes = Files.readAllBytes(new java.io.File(i_folder, content.i_fileName).toPath());
		}
		return content.i_bytes;
	}

	synchronized List<Entry> children(Entry folder) {
		List<Entry> children = new ArrayList<Entry>();
		for (Entry entry : i_entries) {
			int slash = entry.i_path.lastIndexOf('/');
			String parent = slash == 0 ? "/" : entry.i_path.substring(0, Math.max(slash, 0));
			if (entry != folder && !CREDENTIAL.equals(entry.i_type) && parent.equals(folder.i_path)) {
				children.add(entry);
			}
		}
		return children;
	}

	/** A new folder under the root, named after the work and numbered to be unique. */
	synchronized Entry createUniqueFolder(String workName, String author) {
		String title = workName.replace('/', '_');
		for (int n = 1;; n++) {
			if (at("/" + title + " " + n) == null) {
				return add(FOLDER, "/" + title + " " + n, title + " " + n, author);
			}
		}
	}

	/** A new version of the file of that title in the folder; the file is created when missing. */
	synchronized Entry addFile(Entry folder, String title, String mimeType, String author, Date expires,
			byte[] bytes) {
		String path = (folder.i_path.equals("/") ? "" : folder.i_path) + "/" + title;
		Entry entry = at(path);
		if (entry == null) {
			entry = add(FILE, path, title, author);
			entry.i_mimeType = mimeType;
		}
		entry.i_expires = expires;
		Content content = new Content();
		content.i_marker = String.valueOf(entry.i_versions.size() + 1);
		content.i_bytes = bytes;
		entry.i_versions.add(content);
		return entry;
	}

	private Entry at(String path) {
		for (Entry entry : i_entries) {
			if (entry.i_path.equals(path) && !CREDENTIAL.equals(entry.i_type)) {
				return entry;
			}
		}
		return null;
	}

	private Entry add(String type, String path, String title, String author) {
		Entry entry = new Entry();
		entry.i_type = type;
		entry.i_id = UUID.randomUUID().toString().replace("-", "") + "0000";
		entry.i_path = path;
		entry.i_title = title;
		entry.i_author = author;
		entry.i_description = "";
		entry.i_created = new Date();
		i_entries.add(entry);
		return entry;
	}
}
