package com.qualara.peb.svws.actions;

import com.qualara.peb.svws.beans.InteractiveTable;
import com.qualara.peb.svws.beans.Message;
import com.qualara.peb.svws.beans.PartInfo;
import com.qualara.peb.svws.beans.View;
import com.qualara.peb.svws.beans.ViewerInstance;
import com.qualara.peb.svws.engine.LightTableHTMLExporter;
import com.qualara.peb.svws.engine.SVWSDataItem;
import com.qualara.peb.svws.util.DumpVizml;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.peb.svws.util.ZipVizUtil;
import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.IExportOptions;
import com.qualara.vis.Source;
import com.qualara.vis.Visualization;
import com.qualara.vis.VisualizationFactory;
import com.qualara.vis.action.interactivity.AddPivotControllerAction;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.processors.html.HTMLTableProcessor;
import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vis.specification.interaction.PivotControllerSpecification;
import com.qualara.vis.specification.statistic.MapStatisticSpecification;
import com.qualara.vis.util.VizWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * Base for actions that render one SVWS part as HTML, a PNG or an interactive table page.
 * performAction must run first because it reads the settings that rendering depends on.
 */
public abstract class RenderBase extends ActionBase
{

	private static Logger c_logger = Logger.getLogger(RenderBase.class);

	String requestedURL;

	/**
	 * Sets the dump directory and the pivot, download and printer-friendly flags that later
	 * rendering reads, replacing the field defaults of true.
	 */
	boolean performAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		super.performAction(request, response);

		requestedURL = this.getRequestedURL(request);
		i_vizDirPath = (String)request.getSession().getAttribute("vis.complete.visualization.directory");

		ViewerInstance viewerInstance = getViewerInstance(request);
		this.i_allowPivoting = viewerInstance.getBooleanProperty("allowPivoting");
		this.i_allowDownload = viewerInstance.getBooleanProperty("allowDownload");
		this.i_allowPrinterFriendly = viewerInstance.getBooleanProperty("allowPrinterFriendly");

		return true;
	}

	/**
	 * Rebuilds the request URL from i_paramMap, skipping requestType and keeping only the first
	 * value of each parameter. A null value array gives an empty value. Every pair is prefixed
	 * with "&", so name=a and id=3 give ".../path?&name=a&id=3", in map order.
	 */
	String getRequestedURL(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		url.append("?");
		for(Map.Entry<String, String[]> e : i_paramMap.entrySet()) {
			if(e.getKey().equals("requestType")) {
				continue;
			}
			url.append("&");
			url.append(e.getKey());
			url.append("=");
			url.append((e.getValue() != null) ? e.getValue()[0] : "");
		}
		return url.toString();
	}

	private String i_vizDirPath = null;
	private boolean i_allowPivoting = true;
	private boolean i_allowDownload = true;
	private boolean i_allowPrinterFriendly = true;

	/**
	 * This method answers whether the dump vizml directory path is specified.
	 *
	 * @return
	 */
	boolean hasVizDirPath()	{
		// An empty path counts as unset, so dumping is skipped.
		if ((i_vizDirPath != null) && (!"".equals(i_vizDirPath)))	{
			return true;
		}

		return false;
	}

	/**
	 * Render selected SVWS part.
	 * @param request request to use
	 * @param response response to use
	 * @throws IOException
	 * @throws ServletException
	 */
	void renderPart(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		try	{
			//write modified vizml out to disk
			if (hasVizDirPath() && (i_svwsItem.getType() == SVWSDataItem.DataType.graph || i_svwsItem.getType() == SVWSDataItem.DataType.table)) {
				dumpVizml();
			}

			PagedIOStream pios = new PagedIOStream();

			if(i_svwsItem.getType() == SVWSDataItem.DataType.object)
			{
				//render object
				renderObject(pios.getOutputStream());
			}
			else if(i_svwsItem.getType() == SVWSDataItem.DataType.text)
			{
				//render text
				renderText(pios.getOutputStream());
			}
			else if(i_svwsItem.getType() == SVWSDataItem.DataType.heading)
			{
				//headings are not rendered
			}
			else if(i_svwsItem.getType() == SVWSDataItem.DataType.tree)
			{
				//render tree
				renderObject(pios.getOutputStream());
			}
			else if(i_svwsItem.getType() == SVWSDataItem.DataType.graph || i_svwsItem.getType() == SVWSDataItem.DataType.table || i_svwsItem.getType() == SVWSDataItem.DataType.model)  //chart, table, or model handled similarly during view and undo/redo
			{
				// Graphs and models render alike: PNG bytes only when requestType is "image",
				// otherwise an image tag.
				if( i_svwsItem.getType() == SVWSDataItem.DataType.graph || i_svwsItem.getType() == SVWSDataItem.DataType.model )
				{
					//render graph
					if( i_requestType != null && i_requestType.equals("image") )
					{
						renderGraph(pios.getOutputStream());
					} else {
						renderImageTag(pios.getOutputStream());
					}
				}
				else if(i_svwsItem.getType() == SVWSDataItem.DataType.table)
				{
					//render table
					if( i_svwsItem.isLightWeight() )
					{
						// Lightweight tables send their own response through the JSP, so the
						// return skips the generic write of pios below.
						renderFastTable(request, response);
						return;

					}

					VisualizationSpecification spec = this.getVisualizationSpecification();
					String lightTableFileName = i_svwsItem.getLightTableFileName();
					// The stored light table HTML is reused only while the current vizml is the
					// very same stream object as the original (reference comparison) and no saved
					// view is asked for by name. Once a pivot, undo/redo or another view replaces
					// it, the table is rendered from the specification instead. A missing or empty
					// light table also falls through.
					String name = getParam("name");
					if( lightTableFileName != null && i_svwsItem.getVizmlCompressed() == i_svwsItem.getOriginalVizmlCompressed()
							&& (name == null || "-default view-".equals(name) || "-new view-".equals(name)) )
					{
						byte[] data = i_svwsItem.getSpwByteData(lightTableFileName);
						if (data != null && data.length > 0)
						{
							renderLightTable(request, response, lightTableFileName, data);
							return;
						}
					}

					// Checked only after the light table path, which needs no specification.
					if(spec == null)
					{
						String err = i_i18n.get("svws/errorUnableObtainData");

						throw new Exception(err);
					}

					renderTable(request, response, spec);
					return;
				}
			}

			//write out response

			if( i_requestType.equals("image") )
				response.setContentType("image/png");
			else
				response.setContentType("text/html;charset=UTF-8");


			// Output is collected in pios so that an exception before this point still lets the
			// catch send an error message instead of partial content. A heading writes nothing, so
			// only the content type is sent. toOutputStream also closes the response stream.
			toOutputStream(pios.getInputStream(), response.getOutputStream());
		}
		catch (Exception e)
		{
			// Any failure is logged with its stack trace and answered with a message response.
			final String error = i_i18n.get("svws/error/server/render/part");
			c_logger.error(error, e);
			Message message = populateMessage(error, this.getStackTrace(e).toString());
			sendMessageResponse(request, response, message);
		}
	}

	/**
	 * Chooses the vizml by the name parameter. Absent or "-new view-" keeps the current vizml,
	 * "-default view-" takes the original, and any other name loads that saved view for this
	 * document and part.
	 */
	VisualizationSpecification getVisualizationSpecification() throws IOException, VisualizationException, Exception
	{
		String name = this.getParam("name");
		PagedIOStream vizml = i_svwsItem.getVizmlCompressed();
		if( name != null ) {
			if( "-default view-".equals(name) ) {
				vizml = i_svwsItem.getOriginalVizmlCompressed();
			} else if( !"-new view-".equals(name) ) {
				vizml = this.i_contentResolver.getViewData(this.i_uri, ""+i_svwsItem.getPartID(), name).getVizmlCompressed();
			}
		}

		return ZipVizUtil.getVisualizationSpecification(vizml);
	}

	/**
	 * <p>
	 * Renders the table to {@link HttpServletResponse} with help of {@link JSP}.
	 * Put in separate method to make extensible.
	 *
	 * @param request - {@link HttpServletRequest}
	 * @param response - {@link HttpServletResponse}
	 * @param spec - {@link VisualizationSpecification}
	 * @throws Exception - Thrown when table processing or related operation fails.
	 */
	void renderTable(HttpServletRequest request, HttpServletResponse response, VisualizationSpecification spec) throws Exception,
			UnsupportedEncodingException, ServletException, IOException {
		// Output is buffered so that handleTableRenderingError can write replacement markup into
		// the same buffer before it reaches the JSP. With the default handler the exception goes
		// on to the catch in renderPart.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			renderTable(out, spec);
		} catch( Exception e ) {
			handleTableRenderingError(e, out);
		}

		//write out response
		InteractiveTable interactiveTable = populateInteractiveTable(out.toString("UTF-8"));

		//forward to jsp to render interactive table
		request.setAttribute("tableviewer", interactiveTable);
		forwardToURL(request, response, "/jsp/com/qualara/peb/svws/InteractiveTable.jsp");
	}

	/**
	 * <p>
	 * Handles any error occur when rendering table.
	 * 
	 * @param e - {@link Exception}
	 * @param out - {@link ByteArrayOutputStream}
	 */
	protected void handleTableRenderingError(Exception e, ByteArrayOutputStream out) throws Exception {
		// Rethrows unchanged. An overriding handler may instead write into out, and rendering then
		// continues with whatever out holds.
		throw e;
	}


	/**
	 * Dumps the vizml to the directory given by the vis.complete.visualization.directory
	 * session attribute, with optional prefix
	 *
	 * @param prefixFileName
	 * @throws IOException
	 * @throws VisualizationException
	 */
	void dumpVizml(String prefixFileName) throws IOException, VisualizationException, Exception	{
		// Nothing is written when the item has no specification. If the directory cannot be
		// created, the failure is only logged at debug level and the method returns without an
		// exception. The file name comes from the item label and part ID, with prefixFileName
		// prepended when given.
		VisualizationSpecification vizSpec = i_svwsItem.getVisualizationSpecification();

		Collection<? extends Source> dataSources = i_svwsItem.getVisDataSources();

		//need to instantiate visualizations so that all datasources are in the spec
		if (dataSources != null) {
			Visualization vis = VisualizationFactory.getInstance().makeVisualization(vizSpec);
			addDataSources(vis);
		}

		String name = i_svwsItem.getLabel();

		String id = "" + i_svwsItem.getPartID();

		DumpVizml driver = new DumpVizml();

		if (vizSpec != null)
		{
			// This relies on a non-empty path, which hasVizDirPath ensures on the renderPart
			// route. The slash is appended to the field itself, so later calls find it already
			// present.
			if (i_vizDirPath.charAt(i_vizDirPath.length() - 1) != '/')
			{
				i_vizDirPath += "/";
			}

			File dir = new File(i_vizDirPath);

			if (!dir.exists())
			{
				if (!dir.mkdirs())
				{
					c_logger.debug("Can not create directory " + dir.getAbsolutePath());

					return;
				}
			}

			String dumpVizmlFileName = driver.createFileName(name, id);
			if( prefixFileName != null ) {
				dumpVizmlFileName = prefixFileName + dumpVizmlFileName;
			}

			File dumpVizmlFile = new File(i_vizDirPath + "/" + dumpVizmlFileName);
			FileOutputStream fos = new FileOutputStream(dumpVizmlFile);

			OutputStreamWriter osw = new OutputStreamWriter(fos, i_encoding);
			driver.writeVizmlEmbedded(vizSpec, dataSources, osw);
		}
	}
	void dumpVizml() throws IOException, VisualizationException, Exception	{
		dumpVizml(null);
	}

	/**
	 *
	 * @param outStream - output stream to write to
	 * @throws IOException
	 * @throws VisualizationException
	 * @throws ServletException
	 */
	void renderObject(OutputStream outStream) throws IOException,
			VisualizationException, ServletException {
		// Used for both object and tree items: the raw image bytes for requestType "image",
		// otherwise an HTML image tag.
		if( i_requestType.equals("image") )
			outStream.write(i_svwsItem.getImage());
		else
			outStream.write(getImageTag(i_svwsItem).getBytes("UTF-8"));

		outStream.flush();
	}
	/**
	 * This method renders image tag to clients.
	 *
	 * @param outStream - output stream to write to
	 * @throws IOException
	 * @throws VisualizationException
	 * @throws ServletException
	 */
	void renderImageTag(OutputStream outStream) throws IOException,
			VisualizationException, ServletException, Exception {

		outStream.write(getImageTag(i_svwsItem).getBytes("UTF-8"));
		outStream.flush();


	}

	/**
	 * Writes the PNG file to outStream based on VizML xml document.
	 *
	 * @param outStream
	 * @throws IOException
	 * @throws VisualizationException
	 * @throws ServletException
	 */
	void renderGraph(OutputStream outStream) throws IOException,VisualizationException, ServletException, Exception {

		// Copies the data map and reference map into temporary .smz files. Any map statistic whose
		// source equals one of the item's map URIs is repointed to the matching local file, e.g.
		// C:\Temp\datamap1.smz becomes "file:C:/Temp/datamap1.smz". The temporary files are
		// deleted after the PNG is written, or when writing fails.
		long start = System.currentTimeMillis();

		VizWriter wr = new VizWriter();
		Collection <? extends Source>c = i_svwsItem.getVisDataSources();
		VisualizationSpecification spec = i_svwsItem.getVisualizationSpecification();
		Visualization vis = VisualizationFactory.getInstance().makeVisualization(spec);
		if( c != null ) {
			for(Source source : c) {
				vis.addUserSource( source );
			}
		}
		//make the 2 map files
		File datamapFile = File.createTempFile("datamap", ".smz");
		File refmapFile = File.createTempFile("refmap", ".smz");
		try {
			try (FileOutputStream datamapFileOS = new FileOutputStream(datamapFile)) {
				// Without a data map URI the temporary file is still created, but left empty; the
				// reference map below works the same way.
				if (i_svwsItem.getDataMapURI()!=null && i_svwsItem.getDataMapURI().length()>0) {
					byte[] data = i_svwsItem.getDataMapByteData();
					datamapFileOS.write(data);
				}
			}

			try (FileOutputStream refmapFileOS = new FileOutputStream(refmapFile)) {
				if (i_svwsItem.getRefMapURI()!= null && i_svwsItem.getRefMapURI().length()>0) {
					byte[] data = i_svwsItem.getRefMapByteData();
					refmapFileOS.write(data);
				}
			}

			//Set "file:/C:/..." as the MapStatisticSpecification source.
			//On windows, getAbsolutePath() returns "\" as the path separater, whereas on unix it returns "/".  Since a URL does not contain
			//"\"s to indicate paths, lets convert this value to use /'s for both OS's.
			MapStatisticSpecification[] mssArray = (MapStatisticSpecification[]) spec.findDescendantsOfType(com.qualara.vis.specification.statistic.MapStatisticSpecification.class);
			if (mssArray.length > 0) {
				for (MapStatisticSpecification mss : mssArray) {
					String dataMapUrl = mss.getSource();
					if (dataMapUrl.equals(i_svwsItem.getDataMapURI())){
						mss.setSource("file:" + datamapFile.getAbsolutePath().replace("\\", "/") );
					} else if (dataMapUrl.equals(i_svwsItem.getRefMapURI())) {
						mss.setSource("file:" + refmapFile.getAbsolutePath().replace("\\", "/") );
					}
				}
			}

			wr.writePNGFile(vis, outStream);
		} finally {
			datamapFile.delete();
			refmapFile.delete();
		}

		if( c_logger.isInfoEnabled() ) {
			long end = System.currentTimeMillis();
			c_logger.info("Rendering chart for " + i_uri.toString() + " part " + i_svwsItem.getPartID() + " took " + (end - start) + " milliseconds.");
		}
	}

	/**
	 * Write out the table as HTML
	 *
	 * @param outStream
	 * @throws IOException
	 * @throws VisualizationException
	 * @throws ServletException
	 */
	void renderTable(OutputStream outStream, VisualizationSpecification spec) throws IOException,VisualizationException, ServletException, Exception {

		long start = System.currentTimeMillis();

		// The pivot controller is added to the passed spec in place, and only when none exists, so
		// rendering again does not add a second one.
		Specification[] specs = spec.findDescendantsOfType(com.qualara.vis.specification.interaction.PivotControllerSpecification.class);
		if( specs == null || specs.length == 0 ) {
			new AddPivotControllerAction().modify(spec);
		}

		Visualization vis = VisualizationFactory.getInstance().makeVisualization(spec);

		addDataSources(vis);

		// UTF-8 here matches the out.toString("UTF-8") decoding in the caller.
		HTMLTableProcessor tableProc = new HTMLTableProcessor(new OutputStreamWriter(outStream, "UTF-8"));

		String layersCallbackFn = null;
		String pivotCallbackFn = null;
		String pivot_image = null;
		String pivot_image_alt = null;

		if(i_allowPivoting) {
			// The callbacks name the client-side i_tables entry for this part, e.g. part 7 gives
			// "i_tables[7].onSetLayers" and "i_tables[7].onPivot". When pivoting is not allowed,
			// all four parameters are passed as null.
			layersCallbackFn = "i_tables[" + i_svwsItem.getPartID() + "].onSetLayers";
			pivotCallbackFn = "i_tables[" + i_svwsItem.getPartID() + "].onPivot";
			pivot_image = "images/pivotCtrl.png";
			pivot_image_alt = i_i18n.get("svws/action/pivot/image/alt");
		}

		tableProc.setParameter("LAYER_CONTROL_CALLBACK_FUNCTION", layersCallbackFn);
		tableProc.setParameter("pivotImage", pivot_image);
		tableProc.setParameter("pivotImageAlt", pivot_image_alt);
		tableProc.setParameter("pivotMenuFunction", pivotCallbackFn);
		vis.runProcessor(tableProc);

		if( c_logger.isInfoEnabled() ) {
			long end = System.currentTimeMillis();
			c_logger.info("Rendering table for " + i_uri.toString() + " part " + i_svwsItem.getPartID() + " took " + (end - start) + " milliseconds.");
		}
	}

	/**
	 * <p>
	 * Renders the fast table to {@link HttpServletResponse} with help of {@link JSP}
	 *
	 * @param request - {@link HttpServletRequest}
	 * @param response - {@link HttpServletResponse}
	 * @throws ServletException - Thrown when servlet or processing related error occurs
	 * @throws IOException - Thrown when output stream or writing output form data related errors occur.
	 */
	void renderFastTable(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Uses the same pivot parameters as renderTable, but exports the lightweight pivot table
		// directly without building a visualization.
		long start = System.currentTimeMillis();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));

		LightTableHTMLExporter exporter = new LightTableHTMLExporter(i_svwsItem.getLightPivotTable(), null, printWriter);

		String layersCallbackFn = null;
		String pivotCallbackFn = null;
		String pivot_image = null;
		String pivot_image_alt = null;

		if(i_allowPivoting) {
			layersCallbackFn = "i_tables[" + i_svwsItem.getPartID() + "].onSetLayers";
			pivotCallbackFn = "i_tables[" + i_svwsItem.getPartID() + "].onPivot";
			pivot_image = "images/pivotCtrl.png";
			pivot_image_alt = i_i18n.get("svws/action/pivot/image/alt");
		}

		exporter.setParameter("LAYER_CONTROL_CALLBACK_FUNCTION", layersCallbackFn);
		exporter.setParameter("pivotImage", pivot_image);
		exporter.setParameter("pivotImageAlt", pivot_image_alt);
		exporter.setParameter("pivotMenuFunction", pivotCallbackFn);

		writeHTMLTable(printWriter, exporter);
		// The writer buffers characters, so it must be flushed before outStream is read below.
		printWriter.flush();

		//write out response
		InteractiveTable interactiveTable = populateInteractiveTable(outStream.toString("UTF-8"));
		interactiveTable.getPartInfo().setRenderType("FAST");

		//forward to jsp to render interactive table
		request.setAttribute("tableviewer", interactiveTable);
		forwardToURL(request, response, "/jsp/com/qualara/peb/svws/InteractiveTable.jsp");

		if( c_logger.isInfoEnabled() ) {
			long end = System.currentTimeMillis();
			c_logger.info("Rendering table for " + i_uri.toString() + " part " + i_svwsItem.getPartID() + " took " + (end - start) + " milliseconds.");
		}
	}

	/**
	 * <p>
	 * Prints {@link LightTableHTMLExporter} data as HTML to {@link PrintWriter}
	 *
	 * @param printWriter - {@link PrintWriter}
	 * @param exporter - {@link LightTableHTMLExporter}
	 */
	private static void writeHTMLTable(
			PrintWriter printWriter,
			LightTableHTMLExporter exporter) throws IOException {

		// Exports all layers with footnotes and captions as HTML, wrapped in a full-width,
		// left-aligned table. A failed export throws, so that an error is sent in place of an
		// empty table.
		DocumentExportOptions docOptions = new DocumentExportOptions();
		docOptions.isExportAllLayers(true);
		docOptions.setIncludeFootnotesAndCaptions(true);
		docOptions.getExportHTMLHeaders();
		docOptions.setDocumentType(IExportOptions.ExportDocumentType.HTML);
		String align = "LEFT";
		printWriter.append("<TABLE WIDTH=\"100%\"><TR><TD ALIGN=\"")
			.append(align)
			.append("\">\n");
		if( !exporter.exportTable(docOptions) ) {
			throw new IOException("HTML export of light table failed");
		}
		printWriter.append("<BR></TD></TR></TABLE>\n");
	}

	/**
	 * <p>
	 * Renders light table to {@link HttpServletResponse} with help of {@link JSP}.
	 *
	 * @param request - {@link HttpServletRequest}
	 * @param response - {@link HttpServletResponse}
	 * @param lightTableFileName - light table file name
	 * @param data - light table data
	 * @throws Exception - Thrown when processing related error occurs.
	 * @throws UnsupportedEncodingException - Thrown when invalid or unsupported encoding is detected
	 * @throws ServletException - Thrown when servlet or processing related error occurs
	 * @throws IOException - Thrown when output stream or writing output form data related errors occur.
	 */
	void renderLightTable(HttpServletRequest request, HttpServletResponse response, String lightTableFileName, byte[] data) throws Exception,
	UnsupportedEncodingException, ServletException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stored light table bytes are decoded as UTF-8 HTML exactly as stored.
		out.write(data);

		//write out response
		InteractiveTable interactiveTable = populateInteractiveTable(out.toString("UTF-8"));

		//forward to jsp to render interactive table
		request.setAttribute("tableviewer", interactiveTable);
		forwardToURL(request, response, "/jsp/com/qualara/peb/svws/InteractiveTable.jsp");
	}

	/***************************************************************************
	 * Writes the content of the {@link InputStream} to the {@link OutputStream}.
	 * @param in the InputStream containing the content to be written out
	 * @param out the OutputStream to which the InputStream content will be read
	 * @throws IOException
	 **************************************************************************/
	private void toOutputStream( InputStream in, OutputStream out ) throws IOException
	{
		// Copies in 16 KB chunks until read returns no more bytes, then flushes and closes out; in
		// is left open.
		byte[] b = new byte[ 16384 ];
		int len;
		while( (len = in.read(b)) > 0 )
		{
			out.write( b, 0, len);
		}
		out.flush();
		out.close();
	}

	/**
	 * Any "fragment" parameter, whatever its value, calls setIsFragment(false); otherwise the bean
	 * keeps its own default. Both the id and the target id are the part ID.
	 */
	InteractiveTable populateInteractiveTable(String output) {
		InteractiveTable tableViewer = new InteractiveTable();

		tableViewer.setOutput(output);

		PartInfo partInfo = new PartInfo();
		partInfo.setUri(i_uri.toString());
		partInfo.setRenderType("HTML");
		partInfo.setId("" + i_svwsItem.getPartID());
		partInfo.setTargetId("" + i_svwsItem.getPartID());

		if (getParam("fragment") != null) 	{
			tableViewer.setIsFragment(false);
		}

		tableViewer.setPartInfo(partInfo);
		tableViewer.setViewUrl(getViewUrl());
		tableViewer.setViewMgmtUrl(getViewMgmtUrl());
		tableViewer.setViewName(this.getParam("name"));
		tableViewer.setViews(this.getViews(partInfo.getUri(), partInfo.getId()));
		tableViewer.setAllowDownload(this.i_allowDownload);
		tableViewer.setAllowPivoting(this.i_allowPivoting);
		tableViewer.setAllowPrinterFriendly(this.i_allowPrinterFriendly);


		return tableViewer;
	}

	/**
	 * Without a content resolver, or on any exception including a malformed URI, an empty list is
	 * returned and the exception is dropped.
	 */
	private Vector<View> getViews(String locationURI, String partID) {
		Vector<View> result = null;
		if( this.i_contentResolver != null ) {
			try {
				URI uri = new URI(locationURI);
				result = this.i_contentResolver.getAllViewNames(uri, partID);
			} catch (Exception e) {
				result = new Vector<View>();
			}
		} else {
			result = new Vector<View>();
		}
		return result;
	}


	/**
	 * Writes the html text item to specified output stream.
	 * @param outStream output stream used to write html
	 * @throws IOException
	 */
	void renderText(OutputStream outStream) throws IOException, Exception
	{
		// Missing markup is reported as an error rather than sent as an empty body.
		String markup = i_svwsItem.getMarkupAsString();

		if(markup != null)
		{
			outStream.write(whitespace(markup).getBytes(i_encoding));
			outStream.flush();
		}
		else
		{
			String err = i_i18n.get("svws/errorMissingMarkupTextItem");
			throw new Exception(err);
		}
	}


	/**
	 * Writes the html text item to specified output stream as a text-only format
	 * @param outStream output stream used to write html
	 * @throws IOException
	 */
	void renderPlainText(OutputStream outStream) throws IOException, Exception
	{
		// convertHtmlToText returns null when parsing fails, which leads to the same
		// missing-markup error as absent markup.
		String markup = convertHtmlToText(i_svwsItem.getMarkupAsString());

		if(markup != null)
		{
			outStream.write(markup.getBytes(i_encoding));
			outStream.flush();
		}
		else
		{
			String err = i_i18n.get("svws/errorMissingMarkupTextItem");
			throw new Exception(err);
		}
	}


	/**
	 * <P>
	 * creates an HTML document with specified HTML
	 *
	 * @param html HTML code to be rendered to text
	 * @return the rendered html text
	 */
	private static String convertHtmlToText(String html)
	{
		 // Parses with Swing's HTML editor kit and returns only the document text, without tags.
		 EditorKit kit = new HTMLEditorKit();
		 Document doc = kit.createDefaultDocument();
		 Reader reader = new StringReader(html);
		 try
		 {
			 kit.read(reader, doc, 0);
			 return doc.getText(0, doc.getLength());
		 }
		 catch(IOException e)
		 {
			 e.printStackTrace();
		 }
		 catch(BadLocationException e)
		 {
			 e.printStackTrace();
		 }

		 return null;
	}

	/**
	 * Writes the html heading item to specified output stream.
	 * @param outStream output stream used to write html
	 * @throws IOException
	 */
	void renderHeading(OutputStream outStream) throws IOException, Exception
	{
		// renderPart sends no body for headings and does not call this.
		String label = i_svwsItem.getLabel();

		if(label != null)
		{
			outStream.write("<html><body><H1>".getBytes("UTF-8"));
			outStream.write(whitespace(label).getBytes("UTF-8"));
			outStream.write("</H1></body></html>".getBytes("UTF-8"));
			outStream.flush();
		}
		else
		{
			String err = i_i18n.get("svws/errorMissingLabelHeading");
			throw new Exception(err);
		}
	}

	static public void main(String[] args)
	{
		String blah = "blah\r\n\r\nblah";
		System.out.println(blah.replace("\r\n", ""));
	}
}
