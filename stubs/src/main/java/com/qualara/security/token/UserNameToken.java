/*
 * Stand-in for the platform's user-name token.
 */
package com.qualara.security.token;

public class UserNameToken extends SecurityToken {

	private final String i_username;
	private final String i_password;
	private final String i_provider;

	public UserNameToken(String username, String password) {
		this(username, password, null);
	}

	public UserNameToken(String username, String password, String provider) {
		i_username = username;
		i_password = password;
		i_provider = provider;
	}

	@Override
	public String getUsername() {
		return i_username;
	}

	@Override
	public String getPassword() {
		return i_password;
	}

	@Override
	public String getProvider() {
		return i_provider;
	}

	/** The profile is the user's own name in this stand-in. */
	public String getProfile() {
		return i_username;
	}
}
