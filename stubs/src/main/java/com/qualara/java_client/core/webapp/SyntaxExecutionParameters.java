/*
 * Stand-in for the statistics server client's syntax execution settings.
 */
package com.qualara.java_client.core.webapp;

public class SyntaxExecutionParameters {

	private final boolean i_unicode;
	private String i_locale;
	private String i_outputLanguage;
	private final long i_waitTime;
	private final String i_outputFilename;
	private final String i_outputType;

	public SyntaxExecutionParameters(boolean unicode, String locale, String outputLanguage, long waitTime,
			String outputFilename, String outputType) {
		i_unicode = unicode;
		i_locale = locale;
		i_outputLanguage = outputLanguage;
		i_waitTime = waitTime;
		i_outputFilename = outputFilename;
		i_outputType = outputType;
	}

	public String getOutputFilename() {
		return i_outputFilename;
	}

	public void setLocale(String locale) {
		i_locale = locale;
	}

	public void setOutputLanguage(String outputLanguage) {
		i_outputLanguage = outputLanguage;
	}
}
