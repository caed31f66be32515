/*
 * Stand-in for the content repository's schema type ResourceSpecifier: wraps one resource.
 */
package com.qualara.repository.schema;

public class ResourceSpecifier {

	private Resource i_resource;

	public Resource getResource() {
		return i_resource;
	}

	public void setResource(Resource resource) {
		i_resource = resource;
	}
}
