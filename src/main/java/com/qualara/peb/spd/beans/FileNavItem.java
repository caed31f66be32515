package com.qualara.peb.spd.beans;

/**
 * One location in the dataset browser's breadcrumbs: its label and URI.
 */
public class FileNavItem {

	private String i_label;
	private String i_URI;

	public String getLabel() { return i_label; }

	public void setLabel(String label) { i_label = label; }

	public String getURI() { return i_URI; }

	public void setURI(String uri) { i_URI = uri; }
}
