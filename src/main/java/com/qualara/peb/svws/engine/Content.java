package com.qualara.peb.svws.engine;

import com.qualara.crypto.ClientPassword;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.commons.codec.EncoderException;

/**
 * Holds one item's URI, key, data and string metadata. The encrypter and its public key are
 * static, so every instance shares them.
 */
public class Content {

	final static String COPYRIGHT = "Copyright SPSS Inc. 2006, All rights reserved";

	public static final String AUTHOR = "AUTHOR";

	public static final String MIMETYPE = "MIMETYPE";

	public static final String NAME = "NAME";

	public static final String LASTMODIFIEDBY = "LASTMODIFIEDBY";

	public static final String FULLPATH = "FULLPATH";

	public static final String DESCRIPTION = "DESCRIPTION";

	public static final String CREATIONDATE = "CREATIONDATE";

	public static final String RELATIVEPATH = "RELATIVEPATH";

	public static final String LASTMODIFIED = "LASTMODIFIED";

	private static ClientPassword cvEncrypter = null;

	private static String cvEncodedEncryptKey = null;

	private URI i_uri;

	private HashMap i_metadata;

	private Object i_data;

	private String i_key;

	/**
	 * @return the metadata HashMap data structure
	 */
	public HashMap getMetadata() {
		return i_metadata;
	}

	public void setMetadata(HashMap h) {
		i_metadata = h;
	}

	public URI getUri() {
		return i_uri;
	}

	public void setUri(URI uri) {
		i_uri = uri;
	}

	/**
	 * Get ClientPassword encrypter object with public key
	 * 
	 * @return ClientPassword Encrypter object for client encryption
	 */
	public synchronized static ClientPassword getEncrypter() {
		// Created on the first call and then reused. If the constructor throws
		// NoSuchAlgorithmException, it is thrown on and the next call tries again.
		if (cvEncrypter == null) {
			try {
				cvEncrypter = new ClientPassword();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return cvEncrypter;
	}

	/**
	 * Retrieve client encryption public key
	 * 
	 * @return String of public key
	 */
	public synchronized static String getEncryptKey() {
		// Cached after the first successful call. An EncoderException is thrown on and leaves it
		// null, so a later call retries.
		if (cvEncodedEncryptKey == null) {
			cvEncrypter = getEncrypter();
			try {
				cvEncodedEncryptKey = cvEncrypter.getPublicEncryptKey();
			} catch (EncoderException e) {
				throw new IllegalStateException(e);
			}
		}
		return cvEncodedEncryptKey;
	}

	public String getKey() {
		return i_key;
	}

	public void setKey(String key) {
		i_key = key;
	}

	public void setMetadata(String key, String value) {
		// Creates the map on first use, so callers need not set one first.
		if (i_metadata == null)
			i_metadata = new HashMap();
		i_metadata.put(key, value);
	}

	public String getMetadata(String key) {
		// Null both when no map exists and when the key is absent.
		return i_metadata != null ? (String) i_metadata.get(key) : null;
	}

	public Object getData() {
		return i_data;
	}

	public void setData(Object o) {
		i_data = o;
	}

	public void copyTo(Content c) {
		// Copies references only, so both objects then share the same metadata map and data
		// object.
		c.i_data = i_data;
		c.i_key = i_key;
		c.i_metadata = i_metadata;
		c.i_uri = i_uri;
	}
}
