/*
 * Stand-in for the content repository's schema type Folder: a resource that holds others.
 */
package com.qualara.repository.schema;

public class Folder extends Resource {
}
