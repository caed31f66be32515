/*
 * Stand-in (plain) for a statistics server connection: live until disconnected or until its timeout
 * passes without a reset; the server's file system is this machine's.
 */
package com.qualara.java_client.core.webapp;

import java.io.File;

public class ServerConnection {

	private boolean i_connected = true;
	private boolean i_unicode = false;
	/** Milliseconds; zero or less never expires. */
	private int i_timeout = 0;
	private long i_lastReset = System.currentTimeMillis();

	ServerConnection() {
	}

	public boolean isConnected() {
		return i_connected && (i_timeout <= 0 || System.currentTimeMillis() - i_lastReset < i_timeout);
	}

	public void setUnicodeOn() {
		i_unicode = true;
	}

	/**
	 * Runs syntax (plain): writes at the parameters' output file an output document (the viewer's
	 * format, see SVWSData) under a top heading ("Output", outline level 0, as the viewer's outline
	 * needs) holding the syntax as a log item ("Log") and, for each command (ended by
	 * a period at the end of a line), a heading naming it and a text item echoing its name and
	 * arguments. False when the connection is closed or the document cannot be written.
	 */
	public boolean sendSyntax(String syntax, SyntaxExecutionParameters parameters) {
		if (!isConnected() || syntax == null) {
			return false;
		}
		java.util.function.UnaryOperator<String> escape = text -> text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
		StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n"
				+ "<item type=\"heading\" label=\"Output\" level=\"0\"><markup>Output</markup></item>\n");
		manifest.append("<item type=\"text\" label=\"Log\" level=\"1\"><markup>")
				.append(escape.apply("<pre>" + escape.apply(syntax) + "</pre>")).append("</markup></item>\n");
		for (String command : syntax.split("\\.[ \\t]*(\\r?\\n|$)")) {
			String text = command.trim().replaceAll("\\s+", " ");
			if (text.length() > 0) {
				String name = escape.apply(text.split(" ")[0].toUpperCase());
				manifest.append("<item type=\"heading\" label=\"").append(name).append("\" level=\"1\"><markup>")
						.append(name).append("</markup></item>\n");
				manifest.append("<item type=\"text\" label=\"").append(name).append("\" level=\"2\"><markup>")
						.append(escape.apply("<p>" + escape.apply(text) + "</p>")).append("</markup></item>\n");
			}
		}
		manifest.append("</document>\n");
		File file = new File(parameters.getOutputFilename());
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("manifest.xml"));
			zip.write(manifest.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** The entries of a folder of this machine; empty when it is no folder. */
	public File[] getServerFileList(String path) {
		File[] files = new File(path).listFiles();
		return files != null ? files : new File[0];
	}

	void setTimeout(int timeoutMillis) {
		i_timeout = timeoutMillis;
		reset();
	}

	void reset() {
		i_lastReset = System.currentTimeMillis();
	}

	void disconnect() {
		i_connected = false;
	}
}
