/*
 * Exports only the outline items a user picked from an output document, as a PDF, RTF or SPW
 * download. processInit resolves the document URI, its data and its title. performAction then
 * parses the selected IDs, picks an export method by request type and writes the buffered result
 * as an attachment. Each export method calls generateSelectedItems, which matches outline IDs
 * against the selection and then has updateSelectedElementIds compute outline paths;
 * ServerConnectionMgr.exportSPW then turns these into the output through temp files. All of this
 * works through instance fields, so processInit must run before performAction.
 */
package com.qualara.peb.svws.actions;

import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.java_client.core.webapp.ExportOptionDefaults;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.peb.svws.beans.Message;
import com.qualara.peb.svws.engine.SVWSData;
import com.qualara.peb.svws.engine.SVWSDataItem;
import com.qualara.peb.svws.util.Outliner;
import com.qualara.repository.schema.Resource;
import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.GraphExportOptions;
import com.qualara.shared.export.IExportOptions;
import com.qualara.vis.Visualization;
import com.qualara.vis.VisualizationFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class for downloading selected outline items as SPW, RTF or PDF.
 * 
 */
@SuppressWarnings("nls")
public class DownloadSelectedAction extends RenderBase {
	// End-user selected elments.
	private List<String> i_selectedElements = new ArrayList<String>();
	
	/**
	 * Kept so the export methods can read the request locale's country when they build the default
	 * export options.
	 */
	private HttpServletRequest i_request = null;
	private SVWSData i_svwsData = null;
	/**
	 * Filled by generateSelectedItems with the selected non-lightweight items, rebuilt as
	 * visualizations, in document order.
	 */
	private Visualization[] i_selectedVizItems = null;
	private LightPivotTable[] i_selectedLightTableItems = null;
	/**
	 * Entry j is the outline path of the j-th selected part ID; an entry stays null if no data
	 * item carries that part ID.
	 */
	private int[][] i_itemPaths = null;
	/**
	 * Used only for the download file name; it stays null when the repository has no resource for
	 * the URI.
	 */
	private String i_title = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.peb.svws.actions.RenderBase#processInit(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void processInit(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Only the language code is kept, not the full locale.
		i_locale = request.getLocale().getLanguage();
		i_requestType = getParam("requestType");
		i_request = request;
		// The "html" default is not a download type, so performAction rejects it as unsupported.
		if (i_requestType == null) {
			// Default render type
			i_requestType = "html";
		}
		try {
			i_uri = getUri(request);
			// A raw path that starts with a percent-encoded "spsscr:" is decoded once as UTF-8 and
			// parsed again, so "spsscr%3A/x" becomes the URI "spsscr:/x".
			if (i_uri.getRawPath().startsWith("spsscr%3A")) {
				String decodedPath = URLDecoder.decode(getUri(request).getRawPath(), "UTF-8");
				i_uri = new URI(decodedPath);
			}
			i_contentResolver = getContentResolver(request);
			i_svwsData = getSvwsData(request);
			Resource resource = i_contentResolver.getResource(i_uri);
			if (resource != null) {
				i_title  = resource.getTitle().getValue();
			}
		} catch (Exception e) {
			// The error response is sent but processInit still returns normally, and any fields
			// set before the failure keep their values.
			String error = i_i18n.get("svws/errorException");
			cv_logger.logError(error, e);
			sendError(response, error + " " + e.getLocalizedMessage(), i_requestType);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.peb.svws.actions.ActionBase#performAction(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	boolean performAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			super.performAction(request, response);

			// Cleared so that a reused action instance does not carry over an earlier request's
			// selection.
			i_selectedElements.clear();
			String selectedItems = request.getParameter("selectedItems");
			if (selectedItems != null && selectedItems.length() > 0) {
				// IDs are separated by single spaces; a double space yields an empty string, which
				// matches no outline ID.
				String[] items = selectedItems.split(" ");
				for (String item : items) {
					i_selectedElements.add(item);
				}
			}
			
			// The export is buffered in memory, so a failure part way through produces the error
			// message rather than a truncated file.
			OutputStream outStream = new ByteArrayOutputStream();
			if (i_requestType.equals("pdf")) {
				response.setContentType("application/pdf");
				exportPdf(outStream);
			} else if (i_requestType.equals("rtf")){
				response.setContentType("application/rtf"); 
				exportRtf(outStream);
			} else if (i_requestType.equals("spw")){
				response.setContentType("application/x-vnd.spss-statistics-publish");
				exportSpw(outStream);
			} else {
				// Any other value, including the "html" default, ends in the catch block with a
				// localized message.
				String message = MessageFormat.format(i_i18n.get("svws/downloadNotSupported"), i_requestType.toUpperCase());
				throw new UnsupportedOperationException(message);
			}
			
			// Set only after the export has succeeded; for example, the title "Sales.spw" with
			// type pdf gives the file name "Sales.pdf".
			response.setHeader("Content-Disposition", "attachment; filename=\"" + getDownloadDocName() + "." + i_requestType + "\"");
			response.getOutputStream().write(((ByteArrayOutputStream) outStream).toByteArray());
						
		} catch (Throwable e) {
			// Catches Throwable, logs it and sends a framed Message whose details hold the stack
			// trace; false tells the caller that the action failed.
			String messageStr = MessageFormat.format(i_i18n.get("svws/downloadError"), i_requestType.toUpperCase());
			cv_logger.logError(messageStr, e);
			Message message = new Message();
			message.setId("main");
			message.setMessage(messageStr);
			message.setDetails(getStackTrace(e).toString());
			message.setIsFramed(true);
			sendMessageResponse(request, response, message);
			return false;
		}
		
		return true;
	}

	private String getDownloadDocName() {
		// Used when the title is null or empty; otherwise the title is cut at its first ".spw", so
		// "Q1.spw.bak" becomes "Q1".
		String documentName = "Document";
		
		if (i_title != null && i_title.length() > 0) {
			documentName = i_title;
			if (i_title.indexOf(".spw") != -1) {
				documentName = i_title.substring(0, i_title.indexOf(".spw"));
			}
		}
		return documentName;
	}
	
	/**
	 * Copies the stored SPW stream into a temp input file, has ServerConnectionMgr export the
	 * selected paths into a temp output file, then copies that file into outStream.
	 */
	private void exportPdf(OutputStream outStream) throws Exception {
		generateSelectedItems();
		
		File outputTempFile = File.createTempFile("spss", ".pdf");
		File inputTempFile = File.createTempFile("spss", ".spw");
		// The temp files are deleted and the streams closed even when the export fails.
		try {
			int offset;
			byte[] buffer = new byte[1024];
			try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
					FileOutputStream outFile = new FileOutputStream(inputTempFile)) {
				while ( (offset = inStream.read(buffer)) != -1)
				{ outFile.write(buffer, 0, offset); }
			}

			// The defaults depend on the request locale's country code; graph options are passed
			// as null.
			DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(IExportOptions.ExportDocumentType.PDF, i_request.getLocale().getCountry());
			GraphExportOptions graphExportOptions = null;
		
			// If any lightweight table was selected, only the tables are passed and the
			// visualizations are ignored.
			if (i_selectedLightTableItems != null && i_selectedLightTableItems.length > 0){
				ServerConnectionMgr.exportSPW(inputTempFile, outputTempFile, i_itemPaths, i_selectedLightTableItems, options, graphExportOptions);
			} else {
				ServerConnectionMgr.exportSPW(inputTempFile, outputTempFile, i_itemPaths, i_selectedVizItems, options, graphExportOptions);
			}
		
			try (FileInputStream fileStream = new FileInputStream(outputTempFile)) {
				while ( (offset = fileStream.read(buffer)) != -1)
				{ outStream.write(buffer, 0, offset); }
			}
		} finally {
			outputTempFile.delete();
			inputTempFile.delete();
		}
	}
	
	/**
	 * Same flow as exportPdf, but with the WordRTF document type and a ".doc" temp output file.
	 */
	private void exportRtf(OutputStream outStream) throws Exception {
		generateSelectedItems();
		
		File outputTempFile = File.createTempFile("spss", ".doc");
		File inputTempFile = File.createTempFile("spss", ".spw");
		// The temp files are deleted and the streams closed even when the export fails.
		try {
			int offset;
			byte[] buffer = new byte[1024];
			try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
					FileOutputStream outFile = new FileOutputStream(inputTempFile)) {
				while ( (offset = inStream.read(buffer)) != -1)
				{ outFile.write(buffer, 0, offset); }
			}
		
			DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(IExportOptions.ExportDocumentType.WordRTF, i_request.getLocale().getCountry());
			GraphExportOptions graphExportOptions = null;
		
			if (i_selectedLightTableItems != null && i_selectedLightTableItems.length > 0){
				ServerConnectionMgr.exportSPW(inputTempFile, outputTempFile, i_itemPaths, i_selectedLightTableItems, options, graphExportOptions);
			} else {
				ServerConnectionMgr.exportSPW(inputTempFile, outputTempFile, i_itemPaths, i_selectedVizItems, options, graphExportOptions);
			}
			try (FileInputStream fileStream = new FileInputStream(outputTempFile)) {
				while ( (offset = fileStream.read(buffer)) != -1)
				{ outStream.write(buffer, 0, offset); }
			}
		} finally {
			outputTempFile.delete();
			inputTempFile.delete();
		}
	}
	
	/**
	 * Same flow as exportPdf, producing an SPW that holds only the selected items.
	 */
	private void exportSpw(OutputStream outStream) throws Exception {
		generateSelectedItems();

		File outputTempFile = File.createTempFile("spss", ".spw");
		File inputTempFile = File.createTempFile("spss", ".spw");
		// The temp files are deleted and the streams closed even when the export fails.
		try {
			int offset;
			byte[] buffer = new byte[1024];
			try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
					FileOutputStream outFile = new FileOutputStream(inputTempFile)) {
				while ( (offset = inStream.read(buffer)) != -1)
				{ outFile.write(buffer, 0, offset); }
			}
		
			DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(IExportOptions.ExportDocumentType.SPW, i_request.getLocale().getCountry());
			GraphExportOptions graphExportOptions = null;
		
			if (i_selectedLightTableItems != null && i_selectedLightTableItems.length > 0){
				ServerConnectionMgr.exportSPW(inputTempFile, outputTempFile, i_itemPaths, i_selectedLightTableItems, options, graphExportOptions);
			} else {
				ServerConnectionMgr.exportSPW(inputTempFile, outputTempFile, i_itemPaths, i_selectedVizItems, options, graphExportOptions);
			}
		
			try (FileInputStream fileStream = new FileInputStream(outputTempFile)) {
				while ( (offset = fileStream.read(buffer)) != -1)
				{ outStream.write(buffer, 0, offset); }
			}
		} finally {
			outputTempFile.delete();
			inputTempFile.delete();
		}
	}
	
	/**
	 * Outline IDs come from a fresh Outliner fed only by visible, non-null items in document
	 * order. An item's ID therefore depends on the levels of the visible items before it.
	 */
	private void generateSelectedItems() throws Exception {
		Outliner outliner = new Outliner();
		List<Integer> partIds = new ArrayList<Integer>();
		List<Visualization> visualizations = new ArrayList<Visualization>();
		List<LightPivotTable> lightPivotTables  = new ArrayList<LightPivotTable>();
		
		
		// The loop bound calls getAllDataItems on every pass.
		for (int i = 0; i < i_svwsData.getAllDataItems().length; i++) {

			SVWSDataItem svwsItem = i_svwsData.getDataItem(i);

			if ( (svwsItem != null) && (svwsItem.isVisible()) ) {
				String id = outliner.nextItemId(svwsItem.getOutlineLevel());

				for (String elmId : i_selectedElements) {
					// Headings are never exported even when selected, and the break means each
					// item is collected at most once.
					if (elmId.equals(id) && (svwsItem.getType() != SVWSDataItem.DataType.heading)) {
						partIds.add(svwsItem.getPartID());
						if (svwsItem.isLightWeight()) {
							lightPivotTables.add(svwsItem.getLightPivotTable());
						} else {
							Visualization vis = VisualizationFactory.getInstance().makeVisualization(svwsItem.getVisualizationSpecification()); 	            	    
							visualizations.add(vis);
						}
						break;
					}
				}
			}
		}
		
		// compute the outline path for the selected items 
		updateSelectedElementIds(partIds);
				
		// An empty selection yields zero-length arrays here and an empty i_itemPaths.
		i_selectedVizItems = new Visualization[visualizations.size()];
		for (int i = 0; i < visualizations.size(); i++) {
			i_selectedVizItems[i] = visualizations.get(i);
		}
		
		i_selectedLightTableItems = new LightPivotTable[lightPivotTables.size()];
		for (int i = 0; i < lightPivotTables.size(); i++) {
			i_selectedLightTableItems[i] = lightPivotTables.get(i);
		}
	}

	/**
	 * Builds a path for every non-null item, visible or not, with one index per outline level,
	 * then stores the path of each selected part ID. For levels 0,1,1,0 the paths are [0], [0,0],
	 * [0,1] and [1].
	 */
	private void updateSelectedElementIds(List<Integer> partIds) {
		i_itemPaths = new int[partIds.size()][];
		int[][] pathIds = new int[i_svwsData.getAllDataItems().length][];
		
		int previousLevel = 0;
		// the path of the last non-null item; a null item is skipped, so it is not always at i - 1
		int[] previousPath = null;
		for (int i = 0; i < i_svwsData.getAllDataItems().length; i++) {

			SVWSDataItem svwsItem = i_svwsData.getDataItem(i);

			if (svwsItem != null) {
				// An item at level 2 gets three entries, one for each ancestor level and one for
				// itself.
				pathIds[i] = new int[svwsItem.getOutlineLevel() + 1];
				
				// For the first item no branch copies anything, so a first item at level 0 gets [0]
				// and one at level 1 gets [0,0].
				if ( (previousLevel == svwsItem.getOutlineLevel()) && previousPath != null){
					for (int j = 0; j < svwsItem.getOutlineLevel() + 1; j++) {
						 pathIds[i][j] =  previousPath[j];
					}					
					pathIds[i][svwsItem.getOutlineLevel()]++;
				} else if (previousLevel > svwsItem.getOutlineLevel()) {
					for (int j = 0; j < svwsItem.getOutlineLevel() + 1; j++) {
						 pathIds[i][j] =  previousPath[j];
					}			
					pathIds[i][svwsItem.getOutlineLevel()]++;
				} else if (previousLevel < svwsItem.getOutlineLevel()) {
					for (int j = 0; j < svwsItem.getOutlineLevel() + 1; j++) {
						if(previousPath != null && previousPath.length > j) {
							 pathIds[i][j] =  previousPath[j];
						}
					}	
				}
				
				previousLevel = svwsItem.getOutlineLevel();
				previousPath = pathIds[i];
				
 				// The path is stored at the index of the first matching part ID, so i_itemPaths
 				// keeps the same order as partIds.
 				for (int j = 0; j < partIds.size(); j++) {
					int id  = partIds.get(j);
					if (id == svwsItem.getPartID()) {
						i_itemPaths[j] = pathIds[i];
						break;
					}
				}	
			}
		}
	}
}
