/*
 * Stand-in for the content repository's schema type EncryptionKey: the public key a request carries for encrypting credential passwords.
 */
package com.qualara.repository.schema;

public class EncryptionKey {

	private String i_key;

	public String getKey() {
		return i_key;
	}

	public void setKey(String key) {
		i_key = key;
	}
}
