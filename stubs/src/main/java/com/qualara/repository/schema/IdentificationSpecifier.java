/*
 * Stand-in for the content repository's schema type IdentificationSpecifier: names a resource by
 * id or path, optionally a version, and the key to encrypt a credential's password with.
 */
package com.qualara.repository.schema;

public class IdentificationSpecifier {

	private Identifier i_identifier;

	private Version i_version;

	private EncryptionKey i_encryptionKey;

	public Identifier getIdentifier() {
		return i_identifier;
	}

	public void setIdentifier(Identifier identifier) {
		i_identifier = identifier;
	}

	public Version getVersion() {
		return i_version;
	}

	public void setVersion(Version version) {
		i_version = version;
	}

	public EncryptionKey getEncryptionKey() {
		return i_encryptionKey;
	}

	public void setEncryptionKey(EncryptionKey key) {
		i_encryptionKey = key;
	}
}
