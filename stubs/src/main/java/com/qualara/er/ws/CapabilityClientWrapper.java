/*
 * Stand-in for the platform's capability client: the capabilities of the token's user.
 */
package com.qualara.er.ws;

import java.util.Locale;

import com.qualara.security.schema.Capabilities;
import com.qualara.security.token.SecurityToken;

public class CapabilityClientWrapper {

	public Capabilities getCapabilities(SecurityToken token, Locale locale) {
		return new Capabilities(token.getUsername());
	}
}
