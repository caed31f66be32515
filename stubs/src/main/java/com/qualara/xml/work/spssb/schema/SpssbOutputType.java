/*
 * Stand-in for the batch-work schema's output types of a statistics syntax work.
 */
package com.qualara.xml.work.spssb.schema;

public enum SpssbOutputType {
	SPW
}
