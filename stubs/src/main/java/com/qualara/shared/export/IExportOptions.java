/*
 * Stand-in for the export library's options interface; only its document types are used.
 */
package com.qualara.shared.export;

public interface IExportOptions {

	enum ExportDocumentType {
		HTML, Text, Excel, WordRTF, PDF, SPW
	}
}
