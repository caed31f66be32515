/*
 * Stand-in for the content repository's delivery types (how a file's bytes are sent).
 */
package com.qualara.repository.schema.types;

public enum DeliveryType {
	MIME
}
