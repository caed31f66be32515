package com.qualara.peb.svws.actions;

import com.qualara.java_client.core.common.prefs.PrefDefaults;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.java_client.core.webapp.ExportOptionDefaults;
import com.qualara.java_client.core.webapp.ServerConnectionMgr;
import com.qualara.peb.svws.beans.Message;
import com.qualara.peb.svws.beans.PrinterFriendly;
import com.qualara.peb.svws.engine.DelimitedLightTableExporter;
import com.qualara.peb.svws.engine.LightTableHTMLExporter;
import com.qualara.peb.svws.engine.SVWSData;
import com.qualara.peb.svws.engine.SVWSDataItem;
import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.GraphExportOptions;
import com.qualara.shared.export.IExportOptions;
import com.qualara.shared.export.table_export.common.ISpssExportable;
import com.qualara.vis.Visualization;
import com.qualara.vis.VisualizationFactory;
import com.qualara.vis.action.general.RemoveTargetAction;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.exception.VisualizationIOException;
import com.qualara.vis.processors.table.DelimitedTableProcessor;
import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vis.specification.interaction.LayerControllerSpecification;
import com.qualara.vis.specification.interaction.PivotControllerSpecification;
import com.qualara.vis.util.VizWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadAction extends RenderBase
{
    private static final String VIZML = "vizml";

    // parsed data of the current spw file
    private SVWSData i_svwsData = null;

    private HttpServletRequest i_request = null;
    /**
     * Execute the process of rendering awc items from spw file and return to the browser as downloaded items.
     *
     * @param   request  The incoming request.
     * @param   response The outgoing response.
     * @return  true if the item was sent or forwarded, false if an error message was sent instead.
     */
    boolean performAction( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
    {
        try
        {
            // Runs before any read of i_svwsItem, i_requestType or i_i18n; this class never
            // assigns those fields itself.
            super.performAction( request, response );

            // retrieve the parsed data contained in the file(s)
            i_svwsData = getSvwsData(request);
            // Kept in a field because renderRtf and renderXls read the locale country for export
            // defaults from it.
            i_request  = request;

            // Lightweight pivot tables take a separate path that accepts only csv, rtf, xls and
            // printerfriendly.
            if (i_svwsItem.isLightWeight())
            {
                return performLightTableAction(request, response);
            }

            VisualizationSpecification visSpec = i_svwsItem.getVisualizationSpecification();
            // Without a visualization spec only txt and rtf are accepted below.
            if( visSpec != null )
            {
                // This is a "data-driven" item that requires a backend data analyzer
                Visualization vis = VisualizationFactory.getInstance().makeVisualization( visSpec );
                addDataSources( vis );

                // Buffer the output in memory for downloading
                OutputStream outStream = new ByteArrayOutputStream();

                // process the file based on the request type
                if( i_requestType.equals("csv") )             // Delimited text
                {
                    response.setContentType( "application/csv" );
                    renderCsv( vis, outStream );
                }
                else if( i_requestType.equals(VIZML) )      // VizML (xml)
                {
                    response.setContentType( "application/octet-stream" );
                    String vizMl = visSpec.toXml();
                    outStream.write(vizMl.getBytes("UTF-8"));
                }
                else if( i_requestType.equals("printerfriendly") )  // Printer friendly HTML format in HTML
                {
                    // render and decorate the HTML, then dispatch to JSP
                    response.setContentType( "text/html;charset=UTF-8" );
                    // outStream is replaced by the buffer renderHtml returns. This branch forwards
                    // to the JSP and returns before the download header and byte copy below.
                    outStream = renderHtml(visSpec);

                    PrinterFriendly printerFriendly = populatePrinterFriendly(((ByteArrayOutputStream)outStream).toString("UTF-8"));
                    // Put the printerFriendly in the request
                    request.setAttribute("printerfriendly", printerFriendly);

                    // forward to the PrinterFriendly JSP for rendering to the client.
                    forwardToURL(request, response, "/jsp/com/qualara/peb/svws/PrinterFriendly.jsp");

                    return true;
                }
                else if( i_requestType.equals("png") )        // Rendered graphic in PNG format
                {
                    response.setContentType( "image/png" );
                    renderGraph(outStream);
                }
                else if( i_requestType.equals("xls") )        // MS Excel format
                {
                    response.setContentType( "application/xls" );
                    renderXls( vis, outStream );
                }
                else if( i_requestType.equals("rtf") )        // MS Word format
                {
                    response.setContentType( "application/rtf" );
                    renderRtf( vis, outStream );
                }
                else
                {
                    String message = MessageFormat.format(
                        i_i18n.get( "svws/downloadNotSupported" ),
                        i_requestType.toUpperCase()
                    );
                    // Caught below, so an unsupported type ends in a framed error message and a
                    // false return rather than an empty download.
                    throw new UnsupportedOperationException( message );
                }

                String fileName = i_svwsItem.getLabel();
                // IE issue: file name and extension issue
                String userAgent = request.getHeader("user-agent");
                // A plain substring match on the user-agent. A request without that header keeps
                // the raw label.
                if(userAgent!=null && userAgent.indexOf("MSIE") >-1){
                    // URLEncoder turns spaces into '+', which would show literally in the saved
                    // name. Replacing them gives %20, e.g. "My Table" becomes "My+Table" and then
                    // "My%20Table".
                    fileName = URLEncoder.encode( i_svwsItem.getLabel(), "UTF-8" );
                    // IE workaround: replace "+" with proper encoding
                    fileName = fileName.replace("+", "%20");
                }
                // quotes around label
                response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileName + "." + i_requestType + "\"" );
                // The whole item is rendered into memory before any byte reaches the response, so
                // a failure while rendering leaves the response untouched and the catch block can
                // still send an error message in its place.
                response.getOutputStream().write( ((ByteArrayOutputStream)outStream).toByteArray() );
            }
            else    // BaseItem: gain access to (non data-driven) ViewerOutputItems
            {
                OutputStream outStream = new ByteArrayOutputStream();
                if( i_requestType.equals("txt") )       // Plain text
                {
                    response.setContentType( "application/txt" );
                    renderPlainText( outStream );
                }
                else if( i_requestType.equals("rtf") )   // MS Word RTF
                {
                    response.setContentType( "application/rtf" );
                    // Items here have no visualization spec, so the export gets the item path plus
                    // a one-element array holding null.
                    Visualization vis = null;
                    renderRtf( vis, outStream );
                }
                else
                {
                    String message = MessageFormat.format(
                        i_i18n.get( "svws/downloadNotSupported" ),
                        i_requestType.toUpperCase()
                    );
                    throw new UnsupportedOperationException( message );
                }

                // quotes around label
                response.setHeader( "Content-Disposition", "attachment; filename=\"" + i_svwsItem.getLabel() + "." + i_requestType + "\"" );
                // This path always sends the raw label, without the user-agent check used for the
                // other downloads.
                response.getOutputStream().write( ((ByteArrayOutputStream)outStream).toByteArray() );
            }

            return true;
        }
        catch( Throwable e )
        {
            // log any errors
            String messageStr = MessageFormat.format(i_i18n.get("svws/downloadError"), i_requestType.toUpperCase());
            cv_logger.logError( messageStr, e);

            // Format the error message
            Message message = new Message();
            // Throwable is caught, so errors as well as exceptions end in this message. The
            // message id is the item's part ID and the details carry the stack trace.
            message.setId( ""+i_svwsItem.getPartID() );
            message.setMessage(messageStr);
            message.setDetails( getStackTrace(e).toString() );
            message.setIsFramed( true );  // Show in <iframe>
            sendMessageResponse( request, response, message );

            // indicate failure
            return false;
        }
    }

    // BaseItem: gain access to LightWeight items (pivot tables)
    private boolean performLightTableAction( HttpServletRequest request, HttpServletResponse response )
    throws IOException, Exception
    {
        OutputStream outStream = new ByteArrayOutputStream();

        if( i_requestType.equals("csv") )
        {
            response.setContentType( "application/csv" );
            renderCsv( i_svwsItem.getLightPivotTable(), outStream );
        }
        else if( i_requestType.equals("rtf") )
        {
            response.setContentType( "application/rtf" );
            renderRtf( i_svwsItem.getLightPivotTable(), outStream );
        }
        else if( i_requestType.equals("xls") )
        {
            response.setContentType( "application/xls" );
            renderXls( i_svwsItem.getLightPivotTable(), outStream );
        }
        else if( i_requestType.equals("printerfriendly") )
        {
            // render and decorate the HTML, then dispatch to JSP
            response.setContentType( "text/html;charset=UTF-8" );
            outStream = renderHtml(i_svwsItem.getLightPivotTable());
            // Decoded as UTF-8 to match the writer renderHtml uses for light tables.
            PrinterFriendly printerFriendly = populatePrinterFriendly( ((ByteArrayOutputStream)outStream).toString("UTF-8") );
            // Put the printerFriendly in the request
            request.setAttribute("printerfriendly", printerFriendly);
            // forward to the PrinterFriendly JSP for rendering to the client.
            forwardToURL(request, response, "/jsp/com/qualara/peb/svws/PrinterFriendly.jsp");
            return true;
        }
        else
        {
            String message = MessageFormat.format(
                i_i18n.get( "svws/downloadNotSupported" ),
                i_requestType.toUpperCase()
            );
            throw new UnsupportedOperationException( message );
        }

        String fileName = i_svwsItem.getLabel();
        // IE issue: file name and extension issue
        String userAgent = request.getHeader("user-agent");
        if(userAgent!=null && userAgent.indexOf("MSIE") >-1){
            fileName = URLEncoder.encode( i_svwsItem.getLabel(), "UTF-8" );
            // IE workaround: replace "+" with proper encoding
            fileName = fileName.replace("+", "%20");
        }
        response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileName + "." + i_requestType + "\"" );
        response.getOutputStream().write( ((ByteArrayOutputStream)outStream).toByteArray() );

        return true;
    }

    /**
     * Render the requested table item to the designated stream in "delimited" format.
     *
     * @param   vis              The visualization to be rendered.
     * @param   outStream        Destination for the rendered table.
     * @throws  com.qualara.vis.exception.VisualizationIOException, com.qualara.vis.exception.VisualizationException
     *                           If there's a problem with the data.
     *
     */
    private void renderCsv( Visualization vis, OutputStream outStream )
    throws VisualizationIOException, VisualizationException, UnsupportedEncodingException
    {
        // Comma-delimited text encoded as UTF-8.
        PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
        DelimitedTableProcessor tableProc = new DelimitedTableProcessor(printWriter);
        tableProc.setDelimiter(",");
        vis.runProcessor(tableProc);
        // The caller copies the byte buffer, so the writers' pending characters must reach it.
        printWriter.flush();
    }

    // BaseItem: gain access to LightWeight items (pivot tables)
    /**
     * Render the requested light weight table to the designated stream in "delimited" format.
     *
     * @param   lightPivotTable  The table to be rendered.
     * @param   outStream        Destination for the rendered table.
     *
     */
    private void renderCsv( LightPivotTable lightPivotTable, OutputStream outStream )
    throws IOException
    {
        PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));

        // Prepare export options
        DelimitedLightTableExporter exporter = new DelimitedLightTableExporter(printWriter, lightPivotTable);
        exporter.setDelimiter(",");

        DocumentExportOptions docOptions = new DocumentExportOptions();

        // Set defaults needed to run
        docOptions.isExportAllLayers(false);
        docOptions.setIncludeFootnotesAndCaptions(true);
        docOptions.getExportHTMLHeaders();
        docOptions.setDocumentType(IExportOptions.ExportDocumentType.Text);
        exporter.exportTable(docOptions);
        // The PrintWriter and its OutputStreamWriter both buffer, so without this flush the byte
        // buffer could still be short or empty when the caller copies it out.
        printWriter.flush();
    }

   private void renderRtf( Visualization vis, OutputStream outStream )
    throws Exception
    {
        // generate selected item
        int[][] itemPaths = generateSelectedItem(i_svwsItem.getPartID());

        // create selected item list
        Visualization[] selectedVizItems = {vis};

        // Do export tasks
        File outputTempFile = File.createTempFile("spss", ".doc");
        // exportSPW works on files, so the spw data is copied to one temp file and the exported
        // document is read back from the other.
        File inputTempFile  = File.createTempFile("spss", ".spw");
        // Clean up: the temp files are deleted and the streams closed even when the export fails.
        try
        {
            // Write the spw file to a temporary location
            // read returns -1 at end of stream, and only the count actually read is written,
            // since the last chunk is usually shorter than 1024 bytes.
            byte[] buffer = new byte[1024];
            int offset;
            try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
                FileOutputStream outFile = new FileOutputStream(inputTempFile))
            {
                while ((offset = inStream.read(buffer)) != -1)
                {
                    outFile.write(buffer, 0, offset);
                }
            }

            // Export defaults depend on the country of the request locale, which may be an empty
            // string when the locale names none.
            DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(
                IExportOptions.ExportDocumentType.WordRTF, i_request.getLocale().getCountry()
            );
            GraphExportOptions graphExportOptions = null;

            ServerConnectionMgr.exportSPW(
                inputTempFile,    // input file
                outputTempFile,   // output file
                itemPaths,        // paths of output items to export
                selectedVizItems, // visualizations in generic format to export
                options,          // document export options
                graphExportOptions
            );

            // Add the contents of the file to the output stream
            try (FileInputStream fileStream = new FileInputStream(outputTempFile))
            {
                while ((offset = fileStream.read(buffer)) != -1)
                {
                    outStream.write(buffer, 0, offset);
                }
            }
        }
        finally
        {
            outputTempFile.delete();
            inputTempFile.delete();
        }
    }

    // BaseItem: gain access to LightWeight items (pivot tables)
    private void renderRtf( LightPivotTable lightPivotTable, OutputStream outStream )
    throws Exception
    {
        // generate selected item
        int[][] itemPaths = generateSelectedItem(i_svwsItem.getPartID());

        // create selected item list
        LightPivotTable[] selectedItems = { lightPivotTable };

        // Do export tasks
        File outputTempFile = File.createTempFile("spss", ".doc");
        File inputTempFile  = File.createTempFile("spss", ".spw");
        // Clean up: the temp files are deleted and the streams closed even when the export fails.
        try
        {
            // Write the spw file to a temporary location
            byte[] buffer = new byte[1024];
            int offset;
            try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
                FileOutputStream outFile = new FileOutputStream(inputTempFile))
            {
                while ((offset = inStream.read(buffer)) != -1)
                {
                    outFile.write(buffer, 0, offset);
                }
            }

            DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(
                IExportOptions.ExportDocumentType.WordRTF, i_request.getLocale().getCountry()
            );
            GraphExportOptions graphExportOptions = null;

            ServerConnectionMgr.exportSPW(
                inputTempFile,    // input file
                outputTempFile,   // output file
                itemPaths,        // paths of output items to export
                selectedItems,    // light weight pivot tables to export
                options,          // document export options
                graphExportOptions
            );

            // Add the contents of the file to the output stream
            try (FileInputStream fileStream = new FileInputStream(outputTempFile))
            {
                while ((offset = fileStream.read(buffer)) != -1)
                {
                    outStream.write(buffer, 0, offset);
                }
            }
        }
        finally
        {
            outputTempFile.delete();
            inputTempFile.delete();
        }
    }

    /**
     * Export the item to Excel format and write it to the outstream for download
     *
     * @param   vis        The visualization to be exported.
     * @param   outStream  Destination for the exported file.
     *
     */
    private void renderXls( Visualization vis, OutputStream outStream )
    throws Exception
    {
        // generate selected item
        int[][] itemPaths = generateSelectedItem(i_svwsItem.getPartID());
        // create selected item list
        Visualization[] selectedVizItems = {vis};

        // Do export tasks
        File outputTempFile = File.createTempFile("spss", ".xls");
        File inputTempFile  = File.createTempFile("spss", ".spw");
        // Clean up: the temp files are deleted and the streams closed even when the export fails.
        try
        {
            // Write the spw file to a temporary location
            byte[] buffer = new byte[1024];
            int offset;
            try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
                FileOutputStream outFile = new FileOutputStream(inputTempFile))
            {
                while ((offset = inStream.read(buffer)) != -1)
                {
                    outFile.write(buffer, 0, offset);
                }
            }

            DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(
                IExportOptions.ExportDocumentType.Excel, i_request.getLocale().getCountry()
            );
            GraphExportOptions graphExportOptions = null;

            ServerConnectionMgr.exportSPW(
                inputTempFile,    // input file
                outputTempFile,   // output file
                itemPaths,        // paths of output items to export
                selectedVizItems, // visualizations in generic format to export
                options,          // document export options
                graphExportOptions
            );

            // Add the contents of the file to the output stream
            try (FileInputStream fileStream = new FileInputStream(outputTempFile))
            {
                while ((offset = fileStream.read(buffer)) != -1)
                {
                    outStream.write(buffer, 0, offset);
                }
            }
        }
        finally
        {
            outputTempFile.delete();
            inputTempFile.delete();
        }
    }

    // BaseItem: gain access to LightWeight items (pivot tables)
    private void renderXls( LightPivotTable lightPivotTable, OutputStream outStream )
    throws Exception
    {
        // generate selected item
        int[][] itemPaths = generateSelectedItem(i_svwsItem.getPartID());
        // create selected item list
        LightPivotTable[] selectedItems = {lightPivotTable};

        // Do export tasks
        File outputTempFile = File.createTempFile("spss", ".xls");
        File inputTempFile  = File.createTempFile("spss", ".spw");
        // Clean up: the temp files are deleted and the streams closed even when the export fails.
        try
        {
            // Write the spw file to a temporary location
            byte[] buffer = new byte[1024];
            int offset;
            try (InputStream inStream = i_svwsData.getSPWPagedIOStream().getInputStream();
                FileOutputStream outFile = new FileOutputStream(inputTempFile))
            {
                while ((offset = inStream.read(buffer)) != -1)
                {
                    outFile.write(buffer, 0, offset);
                }
            }

            DocumentExportOptions options = ExportOptionDefaults.getDefaultExportOptions(
                IExportOptions.ExportDocumentType.Excel, i_request.getLocale().getCountry()
            );
            GraphExportOptions graphExportOptions = null;

            ServerConnectionMgr.exportSPW(
                inputTempFile,    // input file
                outputTempFile,   // output file
                itemPaths,        // paths of output items to export
                selectedItems,    // light weight pivot tables to export
                options,          // document export options
                graphExportOptions
            );

            // Add the contents of the file to the output stream
            try (FileInputStream fileStream = new FileInputStream(outputTempFile))
            {
                while ((offset = fileStream.read(buffer)) != -1)
                {
                    outStream.write(buffer, 0, offset);
                }
            }
        }
        finally
        {
            outputTempFile.delete();
            inputTempFile.delete();
        }
    }

    /**
     * Returns the default TextStyle for the viewer
     */
    public static ISpssExportable.TextStyle getPrefTextStyle()
    {
        // Viewer text-output font family and size from the preference defaults, with no bold,
        // italic or underline and color value 0.
        String fontName = PrefDefaults.DEF_VIEWER_TEXT_OUTPUT_FONT_FAMILY;
        int fontSize = PrefDefaults.DEF_VIEWER_TEXT_OUTPUT_FONT_SIZE;
        boolean isBold = false;
        boolean isItalic = false;
        boolean isUnderline = false;
        int colorValue = 0;
        return new ISpssExportable.TextStyle(fontName, fontSize, isBold, isItalic, isUnderline, colorValue);
    }

    /**
     * Render the requested item into the appropriate format
     *
     * @param visSpec - specification used to render the html table
     *
     */
    private OutputStream renderHtml( VisualizationSpecification visSpec )
    throws VisualizationException, IOException
    {
        // Create the appropriate visualization
        Visualization vis = VisualizationFactory.getInstance().makeVisualization( visSpec );
        addDataSources( vis );

        // Create a writer
        VizWriter wr = new VizWriter();

        // Don't show arrows for pivot table
        removeSpecificationActions( visSpec, visSpec.findDescendantsOfType( LayerControllerSpecification.class ) );
        removeSpecificationActions( visSpec, visSpec.findDescendantsOfType( PivotControllerSpecification.class ) );

        OutputStream outStream = new ByteArrayOutputStream();
        wr.writeHtmlTable(vis, outStream);
        return outStream;
    }

    // BaseItem: gain access to LightWeight items (pivot tables)
    private OutputStream renderHtml( LightPivotTable lightPivotTable )
    throws UnsupportedEncodingException
    {
        OutputStream outStream = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));

        // Prepare to render the document to an outputstream
        DocumentExportOptions docOptions = new DocumentExportOptions();

        // Set defaults needed to run
        docOptions.isExportAllLayers(true);
        docOptions.setIncludeFootnotesAndCaptions(true);
        docOptions.getExportHTMLHeaders();
        docOptions.setDocumentType(IExportOptions.ExportDocumentType.HTML);

        // Export the table
        new LightTableHTMLExporter(lightPivotTable, docOptions, printWriter).exportTable(docOptions);
        // Same flush as for CSV: the caller reads the byte buffer directly, so pending characters
        // must reach it first.
        printWriter.flush();

        return outStream;
    }

   // Don't show arrows for pivot table
   private void removeSpecificationActions( VisualizationSpecification visSpec, Specification[] specs  )
   throws VisualizationException
   {
       // A null array means there is nothing to remove.
       if( specs != null )
       {
           for( Specification spec: specs )
           {
               // Remove any arrows that were put on the spec
               RemoveTargetAction removeTargetAction = new RemoveTargetAction( spec );
               removeTargetAction.modify( visSpec );
           }
       }
   }

    /**
     * Wraps the rendered output and the item label for the printer friendly page.
     *
     * @param output the rendered HTML output
     * @return the populated PrinterFriendly bean
     */
    private PrinterFriendly populatePrinterFriendly( String output )
    {
        // The page title is the item label; the output is the HTML already rendered.
        PrinterFriendly printFriendly = new PrinterFriendly();
        printFriendly.setTitle(i_svwsItem.getLabel());
        printFriendly.setOutput(output);
        return printFriendly;
    }

    /**
     * Build the outline path of ints which finds the item with the given part id among all data items
     *
     * @param partId part id of the SVWSDataItem to find the path to
     *
     * @return a one-element array holding the path of the item, or a null entry if it was not found
     *
     * @throws Exception
     */
    private int[][] generateSelectedItem(int partId) throws Exception
    {
        // Builds an outline path for each item in data order, holding one index per outline level
        // up to the item's own. For levels 0, 1, 1, 0 the paths come out as [0], [0,0], [0,1] and
        // [1].
        int previousLevel = 0;
        // the path of the last non-null item; a null item is skipped, so it is not always at i - 1
        int[] previousPath = null;

        // create selected item paths
        int itemPaths[][] = new int[1][];

        // Generate paths for all items because will re-interlace items
        int[][] pathIds = new int[i_svwsData.getAllDataItems().length][];

        // generate each item path, in order
        for(int i= 0; i < i_svwsData.getAllDataItems().length; i++)
        {
            // Null entries get no path and leave previousLevel and previousPath unchanged.
            SVWSDataItem svwsItem = i_svwsData.getDataItem(i);

            if (svwsItem == null)
            {
                continue;
            }

            // Java zero-fills the new array, so any slot no branch writes stays 0, and a first
            // child starts at index 0 under its parent.
            pathIds[i] = new int[svwsItem.getOutlineLevel()+ 1];
            // Same level as the previous item: copy the previous path and advance its last index,
            // e.g. [0,0] becomes [0,1].
            if(previousLevel == svwsItem.getOutlineLevel() && previousPath != null)
            {
                // same level as previoius item
                for (int j = 0; j < svwsItem.getOutlineLevel()+ 1; j++)
                {
                    pathIds[i][j] = previousPath[j];
                }

                pathIds[i][svwsItem.getOutlineLevel()]++;
            }
            else if(previousLevel > svwsItem.getOutlineLevel())
            {
                // higher level than previous item
                for (int j = 0; j < svwsItem.getOutlineLevel()+ 1; j++)
                {
                    pathIds[i][j] = previousPath[j];
                }

                // Moving up: the previous path is copied only up to this level, then its last
                // index is advanced, so [0,1] at level 1 followed by a level-0 item gives [1].
                pathIds[i][svwsItem.getOutlineLevel()]++;
            }
            else if(previousLevel < svwsItem.getOutlineLevel())
            {
                // lower level than previous item
                for (int j = 0; j < svwsItem.getOutlineLevel()+ 1; j++)
                {
                    // Moving down: the previous path is shorter, so only its existing entries are
                    // copied and the deeper slots stay 0. [0] followed by a level-1 item gives
                    // [0,0]; a jump of two levels gives [0,0,0]. A first item at level 1 gets [0,0].
                    if (previousPath != null && previousPath.length > j)
                    {
                        pathIds[i][j] = previousPath[j];
                    }
                }
            }
            previousLevel = svwsItem.getOutlineLevel();
            previousPath = pathIds[i];

            // The search stops at the first item whose part ID matches, and later paths are never
            // built. When nothing matches, itemPaths[0] stays null.
            if(partId == svwsItem.getPartID())
            {
                // we found the item we were looking for
                itemPaths[0] = pathIds[i];
                break;
            }
        }
        return itemPaths;
    }
}
