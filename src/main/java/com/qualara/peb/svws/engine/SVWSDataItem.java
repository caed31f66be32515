package com.qualara.peb.svws.engine;

import com.qualara.bagpipe.factory.BPFactory;
import com.qualara.bagpipe.factory.LightTableListener;
import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.er.util.ERLogger;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.peb.svws.util.ZipVizUtil;
import com.qualara.shared.export.table_look.TableProperties;
import com.qualara.vis.Source;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vizimager.VizDataProcessor;

import java.awt.font.FontRenderContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * One output item held inside the archive behind i_pios. Markup, binary data, the visualization
 * spec and the light table are all loaded lazily on first request. Only items with a non-empty
 * table ID register for table events.
 */
public class SVWSDataItem implements LightTableListener
{
	static private ERLogger c_logger = new ERLogger("SVWSDataItem");

	static public enum DataType
	{
		/**
		 * Only table, graph and model items build a visualization specification.
		 */
		heading(false), text(false), table(true), graph(true), object(false), tree(false), model(true);
		
		private DataType(boolean isVisCapable)
		{
			i_isVisCapable = isVisCapable;
		}
		
		public boolean isVisCapable()
		{
			return i_isVisCapable;
		}
		
		private final boolean i_isVisCapable;
	}
	
	public String toString()
	{
		return "Type=" + i_type.toString() + " Label=" + i_label +
			" Unique ID=" + i_partID + " Initially Visible=" + i_initiallyVisible;
	}

	SVWSDataItem(PagedIOStream pios, String label, int outlineIndentLevel, int partID, DataType type, String markupFileName,
			String markup, String binaryDataFileName, Element tableProperties, boolean initiallyVisible, String tableId)
	{
		i_pios = pios;
		i_label = label;
		i_outlineIndentLevel = outlineIndentLevel;
		i_partID = partID;
		i_type = type;
		i_markupFileName = markupFileName;
		i_markup = markup;
		i_binaryDataFileName = binaryDataFileName;
		i_initiallyVisible = initiallyVisible;
		i_tableProperties = tableProperties;
		i_tableId = tableId;
		if (i_tableId != null && i_tableId.length() > 0)
		{
			// The table ID must parse as a decimal long, or the constructor throws
			// NumberFormatException. After registering, BPFactory may call tableComplete on this
			// item.
			BPFactory.get().addTableListener(Long.parseLong(i_tableId), this);
		}
	}

	/**
	 * This constructor gets its vizml as an element and compresses it at once. It sets no table
	 * ID, so the item is never lightweight and never registered.
	 */
	SVWSDataItem(PagedIOStream pios, String label, int outlineIndentLevel, int partID, DataType type, String markup,
			String binaryDataFileName, Element tableProperties, boolean initiallyVisible, Element vizmlElem)
		throws VisualizationException, IOException
	{
		i_pios = pios;
		i_label = label;
		i_outlineIndentLevel = outlineIndentLevel;
		i_partID = partID;
		i_type = type;
		// The markup argument is stored as the markup file name. i_markup stays null, so getMarkup
		// reads that entry from the archive.
		i_markupFileName = markup;
		i_binaryDataFileName = binaryDataFileName;
		i_initiallyVisible = initiallyVisible;
		i_tableProperties = tableProperties;

		//get xml string vizml and compress it
		String vizml = new VisualizationSpecification(vizmlElem).toXml();
		i_vizmlCompressed = ZipVizUtil.compress(vizml);
	}

	public void setDataMapPath(String dataMapPath)
	{
		i_dataMapPath = dataMapPath;
	}

	public byte[] getDataMapByteData() throws IOException
	{
		return getSpwByteData(i_dataMapPath);
	}

	public void setRefMapPath(String refMapPath)
	{
		i_refMapPath = refMapPath;
	}

	public byte[] getRefMapByteData() throws IOException
	{
		return getSpwByteData(i_refMapPath);
	}

	public void setDataMapURI(String dataMapURI)
	{
		i_dataMapURI = dataMapURI;
	}

	public String getDataMapURI()
	{
		return i_dataMapURI;
	}

	public void setRefMapURI(String refMapURI)
	{
		i_refMapURI = refMapURI;
	}

	public String getRefMapURI()
	{
		return i_refMapURI;
	}

	public String getLabel()
	{
		return i_label;
	}

	public int getPartID()
	{
		return i_partID;
	}

	public int getOutlineLevel()
	{
		return i_outlineIndentLevel;
	}

	public DataType getType()
	{
		return i_type;
	}

	public String getTableId()
	{
		return i_tableId;
	}

	/**
	 * Returns true if this is a "lightweight" dataItem, i.e. one that has a light table ID.
	 * @return true if this is a "lightweight" dataItem
	 */
	public boolean isLightWeight()
	{
		return i_tableId != null && i_tableId.length() > 0;
	}

	public void setMarkupFileName(String markupFileName)
	{
		i_markupFileName = markupFileName;
	}

	/**
	 * This function returns a visual specification for this item,
	 * creating one if necessary.
	 * @return this item's visualization specification
	 * @throws IOException
	 * @throws VisualizationException
	 */
	public VisualizationSpecification getVisualizationSpecification() throws IOException, VisualizationException
	{
		return ZipVizUtil.getVisualizationSpecification(getVizmlCompressed());
	}

	public PagedIOStream getVizmlCompressed() throws IOException, VisualizationException
	{
		initializeVisualizationSpecification();
		// Until a spec is set, current points at the original stream object. Both stay null for
		// types that are not vis-capable.
		if (i_vizmlCurrentCompressed == null)
			i_vizmlCurrentCompressed = i_vizmlOriginalCompressed;

		return i_vizmlCurrentCompressed;
	}

	public VisualizationSpecification getOriginalVisualizationSpecification() throws IOException, VisualizationException
	{
		return ZipVizUtil.getVisualizationSpecification(getOriginalVizmlCompressed());
	}

	public PagedIOStream getOriginalVizmlCompressed() throws IOException, VisualizationException
	{
		initializeVisualizationSpecification();
		return i_vizmlOriginalCompressed;
	}

	/**
	 * Check whether a new visualization specification needs to be created and do so if necessary.
	 * @throws IOException
	 * @throws VisualizationException
	 */
	private void initializeVisualizationSpecification() throws IOException, VisualizationException
	{
		// Builds the original spec once; only table, graph and model types get one. Sources are
		// taken in this order: markup file, then constructor vizml, then light-table binary data.
		if (!i_type.isVisCapable())
			return;

		if (i_vizmlOriginalCompressed == null)
		{
			if (i_markupFileName == null && i_vizmlCompressed == null)
			{
				// A lightweight item's binary entry is compressed as is, and no table look is
				// applied to it.
				if (isLightWeight())
				{
					byte[] lightTableData = getSpwByteData(getBinaryDataFileName());
					i_vizmlOriginalCompressed = ZipVizUtil.compress(lightTableData);
				}
				else
					return;
			}
			else
			{
				if (i_markupFileName != null)
				{
					String markup = getMarkup();
					i_vizmlOriginalCompressed = ZipVizUtil.compress(markup);
				}
				else
				{
					i_vizmlOriginalCompressed = i_vizmlCompressed;
				}

				if (i_tableProperties != null)
				{
					//Apply new look in a vizml context.
					TableProperties tp = new TableProperties(i_tableProperties);
					VisualizationSpecification visSpecOriginal = ZipVizUtil.getVisualizationSpecification(i_vizmlOriginalCompressed);
					// The look is applied to a spec decoded from the stream, which is then
					// recompressed as the original so the look is kept.
					tp.applyTableLook(visSpecOriginal);
					i_vizmlOriginalCompressed = ZipVizUtil.compress(visSpecOriginal);
				}
				// Clearing the table properties means a later call can never reapply the look; the
				// markup file name stays for getMarkup.
				i_tableProperties = null;
			}
		}
	}

	private String getMarkup() throws IOException
	{
		// Markup held in memory takes precedence over the file entry, which is decoded as UTF-8.
		if (i_markup != null)
			return i_markup;
		return new String(getSpwByteData(i_markupFileName), "UTF-8");
	}


	/**
	 * Convenience function that returns the specified file from a spw.
	 * @param fileName the name of the file to return
	 * @return the file's bytes
	 * @throws IOException
	 */
	public synchronized byte[] getSpwByteData(String fileName) throws IOException
	{
		if (fileName == null)
			return null;
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(i_pios.getInputStream());
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry())  !=  null)
			{
				String itemName = zipEntry.getName();
				if (itemName.equals(fileName))
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[16384];
					int len;
					// The loop stops at the end of the entry, where read returns -1.
					while ((len = zis.read(buf))  >  0) {
						out.write(buf, 0, len);
					}
					return out.toByteArray();
				}
			}
		}
		finally
		{
			if (zis != null)
				zis.close();
		}
		return null;
	}

	public void setVisualizationSpecification(VisualizationSpecification visSpec)
			throws IOException
	{
		i_vizmlCurrentCompressed = ZipVizUtil.compress(visSpec);
	}

	public void setVizmlCompressed(PagedIOStream vizmlCurrentCompressed)
	{
		i_vizmlCurrentCompressed = vizmlCurrentCompressed;
	}

	private String convertMarkupFigureSpacesForTextType() throws IOException
	{
		String result = null;

		// Only text items read from a markup file get this conversion. For example, "1", U+2007,
		// "2" becomes "1&nbsp;2".
		if (i_markupFileName != null && getType() == SVWSDataItem.DataType.text)
		{
			String markup = getMarkup();
			// Convert the figure space character to nbsp.
			result = markup.replace(Character.toString((char) 0x2007), "&nbsp;");
			//and handle non breaking space as well.
			result = result.replace(Character.toString((char) 160), "&nbsp;");
		}
		else
		{
			result = getMarkup();
		}
		return result;
	}

	public String getMarkupAsString() throws IOException
	{
		return convertMarkupFigureSpacesForTextType();
	}

	public void setVisDataSources(Collection<? extends Source> sources)
	{
		// A null argument keeps the previous sources.
		if (sources != null)
			i_dataSources = sources;
	}

	public Collection<? extends Source> getVisDataSources() throws IOException
	{
		if (i_dataSources == null)
		{
			// Parsed from the binary entry on the first call and cached. The result is null when
			// there is no binary data file name.
			if (i_binaryDataFileName != null && i_binaryDataFileName.length() > 0)
			{
				VizDataProcessor dataProcessor = new VizDataProcessor();
				byte[] binaryData = getSpwByteData(i_binaryDataFileName);
				dataProcessor.readDataSources(ByteBuffer.wrap(binaryData));
				i_dataSources = dataProcessor.getSources();
				return i_dataSources;
 			}
			return null;
		}
		else
		{
			return i_dataSources;
		}
	}

	public String getBinaryDataFileName()
	{
		return i_binaryDataFileName;
	}

	public LightPivotTable getLightPivotTable() throws IOException
	{
		// If deserializing fails, the field stays null and the next call tries again.
		if (isLightWeight() && i_lightPivotTable == null)
		{
			String lightTableFileName = getBinaryDataFileName();
			deserialize(getSpwByteData(lightTableFileName));
		}

		return i_lightPivotTable;
	}

	public void updateLightPivotTable(PagedIOStream tablePagedIOStream) throws IOException
	{
		if (tablePagedIOStream == null)
			return;

		byte[] lightTableData =	ZipVizUtil.uncompress(tablePagedIOStream);
		deserialize(lightTableData);
	}

	/**
	 * deserialize takes a byte array containing serialized data from a pivot table, deserializes
	 * it and creates a pivot table and creates a LightPivotTable associated with the created
	 * pivot table.
	 *
	 * @param  tableData the serialized table to be deserialized
	 * @return handle to the deserialized table or 0
	 * @throws IOException when the table cannot be built, for instance when its table ID does not parse
	 */
	public long deserialize(byte[] tableData) throws IOException
	{
		// Any exception, including a table ID that does not parse, is thrown on as an IOException.
		// The old table is destroyed only after a non-zero handle is obtained, so bytes that are
		// not a table (handle 0) keep the previous table.
		long tableHandle = 0;
		try
		{
			tableHandle = PivotTable.DeSerialize(tableData);
			long tableId = Long.parseLong(getTableId());
			if (tableHandle != 0)
			{
				//destroy any existing LightPivotTable.
				if (i_lightPivotTable != null)
					i_lightPivotTable.destroy();

				// A null transform means identity. Text is antialiased and fractional metrics are
				// off.
				i_lightPivotTable = new LightPivotTable(tableId, tableHandle, new FontRenderContext(null, true, false));

				// Set table properties (settings saved in light table settings)
				i_lightPivotTable.restoreSettings();

				//set column widths
				i_lightPivotTable.getTableMeasurer().setColumnWidths(null);
				i_lightPivotTable.getTableMeasurer().setManualWidthsSet(false);

				// compute table layout
				i_lightPivotTable.measureTable();
			}
		}
		catch(Exception e)
		{
			throw new IOException(e);
		}

		return tableHandle;
	}

	/**
	 * serialize serializes the light pivot table's underlying PivotTable to a byte array
	 * and returns the array.
	 *
	 * @return a new byte array containing the serialization result, or an empty array
	 */
	public byte[] serialize() {
		try
		{
			if (i_lightPivotTable == null)
				return new byte[0];

			//save table properties
			i_lightPivotTable.flushSettings();

			return PivotTable.Serialize(i_lightPivotTable.getTableHandle());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Failure and a missing table both yield an empty array.
		return new byte[0];
	}

	public boolean destroyLightPivotTable()
	{
		if (i_lightPivotTable != null)
		{
			i_lightPivotTable.destroy();
			i_lightPivotTable = null;
		}

		return true;
	}

	/**
	 * takes the converted file name used for the binary data file name and creates the
	 * file name for the light pivot table file name.
	 *
	 * @return the name of the file with the serialized light pivot table information.
	 */
	public String getLightTableFileName()
	{
		String lightTableFileName = null;
		// Example: "out_3_tableData.bin" becomes "out_3_lightTableData.bin". The result is null
		// when the suffix is absent or at index 0.
		if (i_binaryDataFileName.indexOf("_tableData.bin") > 0)
		{
			lightTableFileName = i_binaryDataFileName.substring(0, i_binaryDataFileName.indexOf("_tableData.bin"));
			lightTableFileName += "_lightTableData.bin";
		}
		return lightTableFileName;
	}

	public byte[] getImage() throws IOException
	{
	    return getSpwByteData(i_binaryDataFileName);
	}

	public byte[] getSpwByteData() throws IOException
	{
	    return getSpwByteData(i_binaryDataFileName);
	}

	public boolean isVisible()
	{
		return i_initiallyVisible;
	}

	public void setVisible(boolean isVisible)
	{
		i_initiallyVisible = isVisible;
	}

	public void dispose()
	{
		// Current, original and i_vizmlCompressed can be the same stream object, so one stream may
		// get close more than once.
		if (i_vizmlCurrentCompressed != null)
			i_vizmlCurrentCompressed.close();
		if (i_vizmlOriginalCompressed != null)
			i_vizmlOriginalCompressed.close();
		if (i_vizmlCompressed != null)
			i_vizmlCompressed.close();
		if (i_lightPivotTable != null)
		{
			i_lightPivotTable.destroy();
			i_lightPivotTable = null;
		}
	}

	protected void finalize() throws Throwable
	{
		dispose();
	}

	public void tableComplete(long tableId, long tableHandle, boolean needRefresh)
	{
		c_logger.logInfo("received tableComplete event");
		if (i_lightPivotTable != null)
			i_lightPivotTable.destroy();

		// Unlike deserialize, this keeps the stored column widths and starts on layer 0.
		i_lightPivotTable = new LightPivotTable(tableId, tableHandle, new FontRenderContext(null, true, false));

		if (i_lightPivotTable !=null)
		{
			// Set table properties (settings restored from light table settings)
			i_lightPivotTable.restoreSettings();

			i_lightPivotTable.setCurrentLayerIndex(0);

			// compute table layout
			i_lightPivotTable.measureTable();
		}
	}


	private DataType i_type;
	private String i_tableId;
	
	private String i_label;  
	private int i_partID;
	private int i_outlineIndentLevel;
	private String i_dataMapPath;
	private String i_dataMapURI;
	private String i_refMapPath;
	private String i_refMapURI;

	private String i_markupFileName;
	private String i_markup;

	// Name of the binary data file for the item.
	private String i_binaryDataFileName;
	private boolean i_initiallyVisible;

	private Element i_tableProperties;

    private LightPivotTable i_lightPivotTable;

    private PagedIOStream i_vizmlCompressed;

    /**
     * Set only through the setters or from the original.
     */
    private PagedIOStream i_vizmlCurrentCompressed;
    /**
     * Built lazily by initializeVisualizationSpecification.
     */
    private PagedIOStream i_vizmlOriginalCompressed;
    
	private Collection<? extends Source> i_dataSources;
	
    private PagedIOStream i_pios = null;
}
