/*
 * Stand-in for the content repository's schema type Version: a version's marker and labels.
 */
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class Version {

	private String i_marker;

	private List<String> i_labels = new ArrayList<String>();

	public String getMarker() {
		return i_marker;
	}

	public void setMarker(String marker) {
		i_marker = marker;
	}

	public List<String> getLabels() {
		return i_labels;
	}

	public void addLabel(String label) {
		i_labels.add(label);
	}
}
