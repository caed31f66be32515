/*
 * Stand-in for the content repository's schema type ResourceID: a resource's id (36 hex digits).
 */
package com.qualara.repository.schema;

public class ResourceID extends Identifier {
}
