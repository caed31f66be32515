/*
 * Stand-in for the platform's unique-id helper.
 */
package com.qualara.util;

import java.util.UUID;

public class UniqueHere {

	public static String createString() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
