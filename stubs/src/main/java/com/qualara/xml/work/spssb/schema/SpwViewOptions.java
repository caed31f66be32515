/*
 * Stand-in for the batch-work schema's viewer options of an output document: each constant's name
 * is the option's property name.
 */
package com.qualara.xml.work.spssb.schema;

public enum SpwViewOptions {
	allowDownload, allowPivoting, allowPrinterFriendly, showLogs, showNotes, showOutline
}
