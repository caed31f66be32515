/*
 * Stand-in for the platform's sign-in helper: the token is built from the request's HTTP Basic
 * credentials (which the container has checked), with the provider the setting "security.provider" names.
 */
package com.qualara.security.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import com.qualara.configsys.Configuration;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;

public class HttpSecurityUtil {

	public static SecurityToken getSecurityToken(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return new UserNameToken(pair.substring(0, colon), pair.substring(colon + 1),
				Configuration.getPropertyValue("security.provider"));
	}
}
