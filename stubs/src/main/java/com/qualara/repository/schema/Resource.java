/*
 * Stand-in for the content repository's schema type Resource: the metadata every folder and file
 * has.
 */
package com.qualara.repository.schema;

import java.util.Date;

/**
 * Holds a resource's metadata in plain fields; each setter stores the object it is given and each
 * getter returns it, with no checks.
 */
public class Resource {

	private ResourceID i_resourceID;

	private ResourcePath i_resourcePath;

	private Title i_title;

	private String i_description;

	private CreationDate i_creationDate;

	private Date i_modificationDate;

	private Version i_version;

	public ResourceID getResourceID() {
		return i_resourceID;
	}

	public void setResourceID(ResourceID id) {
		i_resourceID = id;
	}

	public ResourcePath getResourcePath() {
		return i_resourcePath;
	}

	public void setResourcePath(ResourcePath path) {
		i_resourcePath = path;
	}

	public Title getTitle() {
		return i_title;
	}

	public void setTitle(Title title) {
		i_title = title;
	}

	public String getDescription() {
		return i_description;
	}

	public void setDescription(String description) {
		i_description = description;
	}

	public CreationDate getCreationDate() {
		return i_creationDate;
	}

	public void setCreationDate(CreationDate date) {
		i_creationDate = date;
	}

	public Date getModificationDate() {
		return i_modificationDate;
	}

	public void setModificationDate(Date date) {
		i_modificationDate = date;
	}

	public Version getVersion() {
		return i_version;
	}

	public void setVersion(Version version) {
		i_version = version;
	}
}
