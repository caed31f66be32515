/*
 * Stand-in for the content repository's schema type MetadataBase: the base of selected metadata
 * (a plain instance selects a resource's standard metadata).
 */
package com.qualara.repository.schema;

public class MetadataBase {
}
