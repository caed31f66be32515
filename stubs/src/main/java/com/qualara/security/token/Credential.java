/*
 * Stand-in for the platform's stored credential: a user name and password.
 */
package com.qualara.security.token;

public class Credential {

	private final String i_username;
	private final String i_password;

	public Credential(String username, String password) {
		i_username = username;
		i_password = password;
	}

	public String getUsername() {
		return i_username;
	}

	public String getPassword() {
		return i_password;
	}
}
