/*
 * Stand-in for the content repository's schema type SelectedMetadata: the metadata a request asks
 * for.
 */
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class SelectedMetadata {

	private List<MetadataBase> i_metadata = new ArrayList<MetadataBase>();

	public void addMetadataBase(MetadataBase metadataBase) {
		i_metadata.add(metadataBase);
	}

	public List<MetadataBase> getMetadataBase() {
		return i_metadata;
	}
}
