/*
 * Stand-in for the export library's document export options.
 */
package com.qualara.shared.export;

public class DocumentExportOptions implements IExportOptions {

	private boolean i_exportAllLayers;
	private boolean i_includeFootnotesAndCaptions = true;
	private boolean i_exportHTMLHeaders;
	private ExportDocumentType i_documentType = ExportDocumentType.HTML;

	public DocumentExportOptions() {
	}

	/** Sets whether every layer is exported (a setter despite its name). */
	public void isExportAllLayers(boolean exportAllLayers) {
		i_exportAllLayers = exportAllLayers;
	}

	public boolean isIncludeFootnotesAndCaptions() {
		return i_includeFootnotesAndCaptions;
	}

	public void setIncludeFootnotesAndCaptions(boolean include) {
		i_includeFootnotesAndCaptions = include;
	}

	public boolean getExportHTMLHeaders() {
		return i_exportHTMLHeaders;
	}

	public void setDocumentType(ExportDocumentType type) {
		i_documentType = type;
	}

	public ExportDocumentType getDocumentType() {
		return i_documentType;
	}
}
