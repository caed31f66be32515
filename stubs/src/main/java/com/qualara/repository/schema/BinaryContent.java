/*
 * Stand-in for the content repository's schema type BinaryContent: a file's bytes, sent inline when
 * a file is created and as message attachments when a file is read.
 */
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class BinaryContent {

	private byte[] i_content;

	private List<Attachment> i_attachments = new ArrayList<Attachment>();

	public byte[] getContent() {
		return i_content;
	}

	public void setContent(byte[] content) {
		i_content = content;
	}

	public Attachment getAttachment(int index) {
		return i_attachments.get(index);
	}

	public int getAttachmentCount() {
		return i_attachments.size();
	}

	public void addAttachment(Attachment attachment) {
		i_attachments.add(attachment);
	}
}
