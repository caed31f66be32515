/*
 * Stand-in for the content repository's schema type File: a resource with content, a mime type, an
 * author, an optional expiration date and generic metadata.
 */
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class File extends Resource {

	private MimeType i_mimeType;

	private Author i_author;

	private ExpirationDate i_expirationDate;

	private BinaryContent i_binaryContent;

	private List<GenericMetadata> i_genericMetadata = new ArrayList<GenericMetadata>();

	public MimeType getMimeType() {
		return i_mimeType;
	}

	public void setMimeType(MimeType mimeType) {
		i_mimeType = mimeType;
	}

	public Author getAuthor() {
		return i_author;
	}

	public void setAuthor(Author author) {
		i_author = author;
	}

	public ExpirationDate getExpirationDate() {
		return i_expirationDate;
	}

	public void setExpirationDate(ExpirationDate date) {
		i_expirationDate = date;
	}

	public BinaryContent getBinaryContent() {
		return i_binaryContent;
	}

	public void setBinaryContent(BinaryContent content) {
		i_binaryContent = content;
	}

	public GenericMetadata[] getGenericMetadata() {
		return i_genericMetadata.toArray(new GenericMetadata[0]);
	}

	public void addGenericMetadata(GenericMetadata metadata) {
		i_genericMetadata.add(metadata);
	}
}
