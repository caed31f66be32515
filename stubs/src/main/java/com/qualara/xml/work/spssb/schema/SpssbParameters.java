/*
 * Stand-in for the batch-work schema's parameter names: each constant's name is the name of a work
 * attribute or of a completion-request parameter.
 */
package com.qualara.xml.work.spssb.schema;

public enum SpssbParameters {
	SPSSB_STATISTICS_SERVER_NAME, SPSSB_STATISTICS_SERVER_CREDENTIAL_NAME, SPSSB_OUTPUT_TYPE, SPSSB_OUTPUT_FILE_NAME,
	SPSSB_SYNTAX_FILE_CONTENT, SPSSB_COMPLETION_URL, SPSSB_EXECUTIONID, SPSSB_ARTIFACT_URI
}
