package com.qualara.peb.spd.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.qualara.security.token.UserNameToken;

/** Preferences kept per user through the preference and capability stand-ins. */
public class UserPrefUtilTest {

	@Test
	public void keepsValuePerUser() throws Exception {
		UserPrefUtil.setValue("spd/test/pref", "alphanumeric", new UserNameToken("analyst", "analyst1"));
		assertEquals("alphanumeric", UserPrefUtil.getValue("spd/test/pref", new UserNameToken("analyst", "analyst1")));
		assertEquals("", UserPrefUtil.getValue("spd/test/pref", new UserNameToken("guest", "guest1")));
	}
}
