/*
 * Stand-in for the dialog library's character helpers.
 */
package com.qualara.uitools.util;

public class CharacterUtil {

	public static String rightTrim(String text) {
		return text.replaceAll("\\s+$", "");
	}
}
