/*
 * Stand-in for the process platform's schedule-parameters password: its value, encrypted with the
 * client's public key when marked encrypted="true".
 */
package com.qualara.execution.xml;

public class Password {

	private String i_value;

	private boolean i_encrypted;

	Password(String value, boolean encrypted) {
		i_value = value;
		i_encrypted = encrypted;
	}

	public String getValue() {
		return i_value;
	}

	public boolean hasEncrypted() {
		return i_encrypted;
	}
}
