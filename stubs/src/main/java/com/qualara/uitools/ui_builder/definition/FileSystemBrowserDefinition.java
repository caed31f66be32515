/*
 * Stand-in for the dialog library's definition model: a file chooser (<filebrowser
 * mode="open|save|directory">, default open).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class FileSystemBrowserDefinition extends PanelElementDefinition {

	private final String i_mode;

	FileSystemBrowserDefinition(Element element) {
		super(element);
		i_mode = attr(element, "mode", "open");
	}

	public boolean isDirectoryBrowser() {
		return i_mode.equals("directory");
	}

	public boolean isOpenDialog() {
		return i_mode.equals("open");
	}
}
