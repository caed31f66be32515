/*
 * Stand-in for the content repository's schema type Attachment: the content id of the message
 * attachment that carries a file's bytes.
 */
package com.qualara.repository.schema;

public class Attachment {

	private String i_href;

	public Attachment(String href) {
		i_href = href;
	}

	public String getHref() {
		return i_href;
	}
}
