/*
 * Stand-in for the content repository's hierarchy types: a path names a folder-hierarchy resource
 * or a credential.
 */
package com.qualara.repository.schema.types;

public enum HierarchyType {
	FOLDER, CREDENTIAL
}
