/*
 * Stand-in for the content repository's schema type ResourcePath: a resource's path in the folder
 * hierarchy or, for credentials, in the credential hierarchy.
 */
package com.qualara.repository.schema;

import com.qualara.repository.schema.types.HierarchyType;

public class ResourcePath extends Identifier {

	private HierarchyType i_hierarchyType = HierarchyType.FOLDER;

	public HierarchyType getHierarchyType() {
		return i_hierarchyType;
	}

	public void setHierarchyType(HierarchyType type) {
		i_hierarchyType = type;
	}
}
