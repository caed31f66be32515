/*
 * Stand-in for the platform's security token: a signed-in user's name, password and provider.
 * The encoded form (the SUBJECT header) is Base64 of "user\npassword\nprovider".
 */
package com.qualara.security.token;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.axis.client.Stub;

public abstract class SecurityToken {

	public abstract String getUsername();

	public abstract String getPassword();

	public abstract String getProvider();

	public String getKey() {
		return getProvider() + "/" + getUsername();
	}

	/** Hands the user to a stand-in service (every stand-in port is an Axis client stub). */
	public void updateServiceSecurity(Object service) {
		if (service instanceof Stub) {
			((Stub) service).setUsername(getUsername());
			((Stub) service).setPassword(getPassword());
		}
	}

	public static SecurityToken decodeToken(String encodedToken) {
		if (encodedToken == null) {
			return null;
		}
		String[] fields = new String(Base64.getDecoder().decode(encodedToken.trim()), StandardCharsets.UTF_8)
				.split("\n", -1);
		return new UserNameToken(fields[0], fields.length > 1 ? fields[1] : "",
				fields.length > 2 && fields[2].length() > 0 ? fields[2] : null);
	}
}
