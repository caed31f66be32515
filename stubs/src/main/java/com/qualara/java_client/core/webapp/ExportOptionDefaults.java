/*
 * Stand-in for the statistics client's export defaults: options for a document type.
 */
package com.qualara.java_client.core.webapp;

import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.IExportOptions;

public class ExportOptionDefaults {

	public static DocumentExportOptions getDefaultExportOptions(IExportOptions.ExportDocumentType type, String country) {
		DocumentExportOptions options = new DocumentExportOptions();
		options.setDocumentType(type);
		options.isExportAllLayers(true);
		return options;
	}
}
