package com.qualara.peb.svws.engine;

import com.qualara.bagpipe.factory.AreaData;
import com.qualara.bagpipe.factory.CellData;
import com.qualara.bagpipe.factory.CellText;
import com.qualara.bagpipe.factory.DisplayHeadings;
import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.java_client.core.documents.output.lighttable.HeaderCellData;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.java_client.core.documents.output.lighttable.TableLayer;
import com.qualara.peb.svws.util.html.HtmlElement;
import com.qualara.peb.svws.util.html.HtmlSimpleElement;
import com.qualara.shared.export.DocumentExportOptions;
import com.qualara.shared.export.table_look.ColorDecoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

/**
 * This program exports a Light Table as an HTML table.
 */
public class LightTableHTMLExporter
{
	static String copyright()
	{
		return "\n\n(C) Copyright Example Software Ltd. 1989, 2011.\n\n";
	}

	public static final String LAYER_CONTROL_CALLBACK_FUNCTION = "LAYER_CONTROL_CALLBACK_FUNCTION";
	public static final String PIVOT_IMAGE = "pivotImage";
	public static final String PIVOT_IMAGE_ALT = "pivotImageAlt";
	public static final String PIVOT_MENU_FUNCTION = "pivotMenuFunction";
	public static final String INNER = "INNER";
	public static final String OUTER = "OUTER";
	public static final String INNERMOST_ROW = "INNERMOST_ROW";
	public static final String OUTER_ROW = "OUTER_ROW";
	public static final String INNERMOST_COLUMN = "INNERMOST_COLUMN";
	public static final String OUTER_COLUMN = "OUTER_COLUMN";
	public static final String LAYER = "LAYER";
	public static final String INNERMOST_LAYER = "INNERMOST_LAYER";
	public static final String OUTER_LAYER = "OUTER_LAYER";
	private static final int MINIMUM_LAYER_CONTROL_WIDTH = 300;

	/**
	 * Entries are read back with String casts, so the image, alt text, menu function and callback
	 * must be Strings even when set through the Object overload.
	 */
	final HashMap i_parameters = new HashMap();

	private Map<Long, PivotHtml> i_pivotMap;
	private LightPivotTable i_lightPivotTable;
	private DocumentExportOptions i_options;
	private Writer i_writer;
	/**
	 * Nothing in this class changes this flag, so every non-null cell takes the pivot-image path.
	 */
	private boolean isPivotControl = true;

	public LightTableHTMLExporter(LightPivotTable lightPivotTable,
			DocumentExportOptions options, Writer writer)
	{
		i_lightPivotTable = lightPivotTable;
		i_options = options;
		i_writer = writer;
	}

	/**
	 * Given a parameter name and value, will set either the default or
	 * over-rides the current value (if a parameter of same name exists).
	 * 
	 * @param key
	 *            the state identifier to set.
	 * @param value
	 *            the state value to set.
	 */
	public void setParameter(final String key, final String value)
	{
		i_parameters.put(key, value);
	}

	/**
	 * Given a parameter name and value, will set either the default or
	 * over-rides the current value (if a parameter of same name exists).
	 * 
	 * @param key
	 *            the state identifier to set.
	 * @param value
	 *            the state value to set.
	 */
	public void setParameter(final String key, final Object value)
	{
		i_parameters.put(key, value);
	}

	/**
	 * Given a DocumentExportOptions object, will write out the table as html.
	 * If exception thrown a 'false' will be returned otherwise a 'true' will be
	 * returned.
	 */
	public boolean exportTable(DocumentExportOptions exportOptions)
	{
		i_options = exportOptions;
		if (i_lightPivotTable == null)
		{
			return false;
		}

		// Before output starts, get the pivotMap in place
		// if we're supposed to put pivot controls in the table
		if (isAddPivotControls())
		{
			populatePivotMap();
		}

		HtmlSimpleElement pivotElement = null;
		if (isPivotControl)
		{
			pivotElement = makePivotImageTag();
		}
		boolean needsLayerControl = needsLayerControl();
		float tableWidth = i_lightPivotTable.getTableSize().width;
		// A layer control needs room, so a narrower table is widened to 300. For example, a width
		// of 180 becomes 300, while 450 stays as it is.
		if (needsLayerControl && tableWidth < MINIMUM_LAYER_CONTROL_WIDTH)
		{
			tableWidth = MINIMUM_LAYER_CONTROL_WIDTH;
		}
		try
		{
			HtmlElement tableEle = new HtmlElement("TABLE");

			tableEle.addAttribute("WIDTH", Float.toString(tableWidth));
			tableEle.addAttribute("BORDER", "1");

			i_writer.append(tableEle.createOpenTagString());
			boolean isIncludeCaptions = exportOptions
					.isIncludeFootnotesAndCaptions();

			boolean layerControlDone = false;
			int r, c;
			CellData cellData;
			int areaType;
			Rectangle cellRect;

			Dimension tableSize = i_lightPivotTable.getTableCellDimensions();
			// go through each cell.
			r = 0;
			// Rows are read in order. A row whose first cell is filtered out is dropped whole, TR
			// tags included.
			while (r < tableSize.height)
			{
				// row by row; title, caption and footnote rows only if wanted
				areaType = i_lightPivotTable.getCellAreaType(r, 0);
				// && binds tighter than ||, so a row is kept when captions are wanted or when its
				// first cell is not a title (1), caption (2) or footnote (3).
				if (isIncludeCaptions || (areaType != 2)
						&& (areaType != 3)
						&& (areaType != 1))
				{
					HtmlElement rowElement = new HtmlElement("TR");

					i_writer.append("\n" + rowElement.createOpenTagString());

					c = 0;
					while (c < tableSize.width)
					{
						// across the columns.
						cellData = i_lightPivotTable.getCell(r, c);
						cellRect = i_lightPivotTable.getCellRect(r, c);
						if (cellRect != null)
						{
							areaType = i_lightPivotTable.getCellAreaType(r, c);
							// The same test is made per cell, since other columns of a kept row
							// may be of another area type.
							if (isIncludeCaptions || (areaType != 2)
									&& (areaType != 3)
									&& (areaType != 1))
							{
								// Layer cells (area 8) take this branch whenever a layer control
								// is needed. The first one writes the whole control, and later
								// layer cells write nothing because layerControlDone stays true.
								if (needsLayerControl
										&& areaType == 8
										&& cellData != null)
								{
									if (!layerControlDone)
									{
										// The control cell spans every column of the table and
										// exactly one row, whatever span the layer cell had.
										cellRect.width = tableSize.width;
										cellRect.height = 1;

										// only add this once.
										AreaData areaData = getAreaData(i_lightPivotTable, areaType);

										// rip out any newlines and carriage
										// returns
										String cellText = getCellText(
												i_lightPivotTable, cellData,
												areaType, r, c,
												isIncludeCaptions);
										HtmlSimpleElement cellElement =
											new HtmlSimpleElement("TD",
													cellText,
													cellData,
													areaData,
													cellRect);

										// table cell element
										i_writer.append(cellElement.createOpenTagString());
										// write out the row table.
										createLayerControl(cellData,
												pivotElement);
										// close the table cell.
										i_writer.append(cellElement.createCloseTagString());
										layerControlDone = true;
									}
								}
								else
								{
									if (cellData != null)
									{
										// Plain cells take a 1x1 span; header cells carry their
										// own row and column spans.
										int rowSpan = 1;
										int colSpan = 1;
										if (cellData instanceof HeaderCellData)
										{
											rowSpan =
												((HeaderCellData) cellData).getRowSpan();
											colSpan =
												((HeaderCellData) cellData).getColumnSpan();
										}

										// footnotes span the whole table
										if(areaType == 3)
										{
											colSpan = tableSize.width;
										}
										
										// The rectangle's width and height carry the column and
										// row span into the TD element.
										cellRect.width = colSpan;
										cellRect.height = rowSpan;

										AreaData areaData = getAreaData(i_lightPivotTable, areaType);

										String cellText = getCellText(
												i_lightPivotTable, cellData,
												areaType, r, c,
												isIncludeCaptions);
										HtmlSimpleElement cellElement =
											new HtmlSimpleElement("TD",
													cellText,
													cellData,
													areaData,
													cellRect);

										writeElementWithPivotImageIfAppropriate(
												isPivotControl, cellElement,
												pivotElement, cellData,
												areaType);

									}
									else if (areaType == 7)
									{
										// write out
										// centered
										// without a
										// footnote
										// marker

										AreaData areaData = getAreaData(i_lightPivotTable, areaType);

										// An empty data cell still writes a TD with the data-area
										// background, alternating by row when that is switched on.
										Color bkndColor = getCellBkndColor(
												i_lightPivotTable, cellData,
												areaType, r, areaData);
										String bkndColorString = (bkndColor != null) ? ColorDecoder
												.getColorValue(bkndColor) : "";

										// An empty colour string leaves the BGCOLOR attribute out
										// entirely.
										bkndColorString = (bkndColorString.length() > 0) ? String
												.format(" BGCOLOR=\"%s\"",
														bkndColorString)
												: "";

										i_writer.append(String
												.format("<TD ALIGN=\"CENTER\" VALIGN=\"CENTER\"%s>&nbsp</TD>\n",
														bkndColorString));
									}
									else
									{
										// here we need to determine if the cell
										// above (possibly merged to this one)
										// is non-null by adding row-spans.
										if (c == 0
												&& !mergedAbove(
														i_lightPivotTable, r, c))
										{
											// Only a null cell in the first column that is not
											// covered by a row span from above gets a white
											// placeholder. Every other null cell writes nothing.
											i_writer.append("<TD BGCOLOR=\"#ffffff\"><FONT COLOR=\"#000000\">&nbsp</FONT></TD>\n");
										}
									}
								} // else
							} // if
						} // if cellRect != null
						c += 1;
					} // while

					i_writer.append(rowElement.createCloseTagString());
				} // if
				r += 1;
			} // while

			i_writer.append(tableEle.createCloseTagString());
			return true; // all ok
		}
		catch (IOException e)
		{
			// On a write failure the writer may already hold an unclosed table; no close tag is
			// written and false is returned.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * gets the text for a cell including markers to superscript/subscript as
	 * appropriate.
	 */
	private String getCellText(LightPivotTable lightPivotTable,
							   CellData cell,
							   int areaType,
							   int row,
							   int col,
							   boolean isIncludeCaptions)
	{
		if (cell == null)
		{
			return "";
		}

		final String CARRIAGE_RETURN = "\r";
		final String CARRIAGE_RETURN_LINE_FEED = "\r\n";
		final String LINE_FEED = "\n";
		final String BREAK = "<BR>";
		String cellText = escapeHtml(cell.getCellText());

		// Text is escaped before line ends become BR tags, so the tags themselves are not escaped.
		// CRLF is replaced first so that a Windows line end gives one BR, not two.
		cellText =
			cellText.replace(CARRIAGE_RETURN_LINE_FEED, BREAK)
					.replace(CARRIAGE_RETURN, BREAK)
					.replace(LINE_FEED, BREAK);

		String markers = "";

		// Markers are added only when captions and footnotes are included; otherwise the text is
		// returned without them.
		if (isIncludeCaptions)
		{
			boolean useSuperScripts =
				lightPivotTable.getFootnoteHandler()
							   .getUseSuperScripts();
			markers =
				lightPivotTable.getFootnoteHandler()
							   .getMarkerText(row, col);
			// Markers from the footnote handler take precedence. When it has none, the cell's own
			// markers are used, and those are always written as subscript.
			if (markers.length() == 0)
			{
				markers = cell.getMarkers();
				markers = (markers != null) ? markers : "";
				useSuperScripts = false;
			}
			if (markers.length() > 0)
			{
				markers = escapeHtml(markers);
				// no super-sub-scripts on footnotes.
				if (areaType == 3)
				{
					// In footnote rows a marker "a" becomes "a. " and is put before the text,
					// giving "a. text".
					markers = markers + ". ";
				}
				else
				{
					// marker text is superscript or subscript depending on our
					// settings.
					final String ssString =
						useSuperScripts ? "SUP" : "SUB";
					markers =
						String.format("<%s>%s</%s>", ssString, markers, ssString);
				}
			}
		}
		if (areaType == 3)
		{
			// include markers before text for footnotes
			return markers + cellText;
		}
		return cellText + markers;
	}

	/**
	 * Encodes plain text for inclusion in HTML content.
	 */
	private static String escapeHtml(String text)
	{
		// A null input comes back as null, not as an empty string.
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// Quotes are escaped too, so the result may be used in an attribute value as well
				// as in element text.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}

	/**
	 * gets the background color for the cell.
	 */
	private Color getCellBkndColor(LightPivotTable lightPivotTable,
								   CellData cellData,
								   int areaType,
								   int row,
								   AreaData areaData)
	{
		Color bkndColor = (cellData != null) ? cellData.getBackgroundColor() : null;

		if (bkndColor == null)
		{
			if (areaType == 7)
			{
				// With the title and layer label both showing and a column header two rows tall,
				// firstDataRow is 1 + 1 + 2 = 4.
				int firstDataRow =
					(lightPivotTable.isTitleShowing())
											  ? 1 : 0;
				firstDataRow += (lightPivotTable.isLayerLabelShowing())
															 ? 1 : 0;
				firstDataRow +=
					lightPivotTable.getColumnHeaderCellDimensions()
								   .height;

				if (areaData.isUseAlternatingRowColors())
				{
					// With firstDataRow 4, rows 5 and 7 get the alternate colour and rows 4 and 6
					// the base colour. Rows above 4 give a negative difference, whose Java
					// remainder is 0 or -1, so they get the base colour.
					if ((row - firstDataRow) % 2 == 1)
					{
						// every odd row after firstDataRow
						bkndColor = areaData.getAltBkndColor();
					}
					else
					{
						bkndColor = areaData.getBkndColor();
					}
				}
				else
				{
					bkndColor = areaData.getBkndColor();
				}
			}
			else
			{
				bkndColor = areaData.getBkndColor();
			}
		}
		return bkndColor;
	}

	/**
	 * Given a row and column returns true if the cell above this one is merged
	 * (according to column and row-spans)
	 */
	private boolean mergedAbove(LightPivotTable lightPivotTable, int row, int col)
	{
		int r = row - 1;

		// Null cells are skipped going up, and the first non-null cell decides. A header at row 2
		// with row span 3 covers row 4 (3 > 2) but not row 5 (3 > 3 is false). Any other kind of
		// cell, or running past row 0, means not merged.
		while (r >= 0)
		{
			CellData cell = lightPivotTable.getCell(r, col);

			if (cell == null)
			{
				// will need to keep looking up.
				r--;
				continue;
			}
			if (cell instanceof HeaderCellData)
			{
				return (((HeaderCellData) (cell)).getRowSpan() > (row - r));
			}
			return false;
		}
		return false;
	}

	/**
	 * Creates a map from cell handle (dimension name), to svws pivoting string.
	 */
	private void populatePivotMap()
	{
		// used to decide to how to pivot
		ArrayList<String> rowDimensionLabels = new ArrayList<String>();
		// A label's index in these lists fixes the position sent to the pivot menu. One
		// HeaderCellData is refilled for each handle, and only its text is kept.
		long[] dimHandles = PivotTable.GetRowDimensions(i_lightPivotTable.getTableHandle());
		HeaderCellData aCell = new HeaderCellData();
		if (dimHandles != null)
		{
			for (long l : dimHandles)
			{
				CellText.fillInCellData(aCell, i_lightPivotTable.getTableHandle(), l,
											 i_lightPivotTable.getCellFormatter());
				rowDimensionLabels.add(aCell.getCellText());
			}
		}
		ArrayList<String> colDimensionLabels = new ArrayList<String>();
		dimHandles = PivotTable.GetColumnDimensions(i_lightPivotTable.getTableHandle());
		aCell = new HeaderCellData();
		if (dimHandles != null)
		{
			for (long l : dimHandles)
			{
				CellText.fillInCellData(aCell, i_lightPivotTable.getTableHandle(), l,
											 i_lightPivotTable.getCellFormatter());
				colDimensionLabels.add(aCell.getCellText());
			}
		}
		ArrayList<String> layerDimensionLabels = new ArrayList<String>();
		dimHandles = PivotTable.GetLayerDimensions(i_lightPivotTable.getTableHandle());
		aCell = new HeaderCellData();
		if (dimHandles != null)
		{
			for (long l : dimHandles)
			{
				CellText.fillInCellData(aCell, i_lightPivotTable.getTableHandle(), l,
											 i_lightPivotTable.getCellFormatter());
				layerDimensionLabels.add(aCell.getCellText());
			}
		}

		// A fresh map is built on each export, so entries removed while writing an earlier export
		// are present again.
		i_pivotMap = new HashMap<Long, PivotHtml>();

		long firstRowHandle = -1;
		long firstColHandle = -1;
		long firstLayerHandle = -1;
		boolean isCustomTable = false;

		// now go through cells and populate the map
		int r = 0;
		int c = 0;
		Dimension tableSize = i_lightPivotTable.getTableCellDimensions();

		// go through each cell.
		while (r < tableSize.height)
		{
			// row by row, skipping title, caption and footnote rows
			int areaType = i_lightPivotTable.getCellAreaType(r, 0);
			if ((areaType != 2)
					&& (areaType != 3)
					&& (areaType != 1))
			{
				c = 0;
				// across the columns.
				cellTraversal: while (c < tableSize.width)
				{
					areaType = i_lightPivotTable.getCellAreaType(r, c);

					CellData cellData = i_lightPivotTable.getCell(r, c);

					// determine whether a pivot control needs to be added
					// (row header, column header, layer or corner cells).
					if (cellData != null
							&& ((areaType == 6)
							|| (areaType == 5)
							|| (areaType == 8)
							|| (areaType == 4)))
					{
						// Each entry is a script call of the form menuFunction(event,from,new
						// Array(targets)). The cast requires PIVOT_MENU_FUNCTION to be a String;
						// isAddPivotControls has already made sure it is set.
						StringBuilder pivot = new StringBuilder((String) i_parameters.get(PIVOT_MENU_FUNCTION));
						pivot.append("(");
						pivot.append("event");
						pivot.append(",");

						// Corner cells are matched against both row and column labels.
						// writeElementWithPivotImageIfAppropriate never writes an image for area
						// type 4.
						if (areaType == 4)
						{
							// corner cell: match against row dimensions, then
							// column dimensions
							int numRowLabels = rowDimensionLabels.size();
							for (int x = 0; x < rowDimensionLabels.size(); x++)
							{
								// if this was a row label of interest
								String rowLabel = rowDimensionLabels.get(x);
								if (rowLabel.equals(cellData.getCellText()))
								{
									// pivot to position when you delete all from
									// current pos.
									int numToMove = numRowLabels - x - 1;
									// The first number names the area. Throughout this method, 2
									// goes with rows, 1 with columns and 0 with layers.
									addFromPivotOption(2,
											numToMove, pivot);
									pivot.append(",");
									pivot.append("new Array(");
									addFromPivotOption(1,
											0, INNERMOST_COLUMN, pivot, false);
									if (colDimensionLabels.size() > 0)
									{
										addFromPivotOption(1,
												colDimensionLabels
														.size(),
												OUTER_COLUMN,
												pivot, true);
									}
									addFromPivotOption(0, 0, LAYER, pivot, true);
									pivot.append(")");

									pivot.append(")");
									PivotHtml ph = new PivotHtml(pivot.toString());
									i_pivotMap.put(cellData.getCellHandle(), ph);

									break;
								}
							}
							for (int x = 0; x < colDimensionLabels.size(); x++)
							{
								// if this was a column label of interest
								String colLabel = colDimensionLabels.get(x);

								if (colLabel.equals(cellData.getCellText()))
								{
									// pivot to position when you delete all from
									// current pos.
									int numToMove = colDimensionLabels.size() - x - 1;
									addFromPivotOption(1,
											numToMove, pivot);
									pivot.append(",");
									pivot.append("new Array(");
									addFromPivotOption(2, 0, INNERMOST_ROW, pivot, false);
									if (rowDimensionLabels.size() > 0)
									{
										addFromPivotOption(2,
												rowDimensionLabels.size(), OUTER_ROW, pivot, true);
									}
									addFromPivotOption(0, 0, LAYER, pivot, true);
									pivot.append(")");

									pivot.append(")");
									PivotHtml ph = new PivotHtml(pivot.toString());
									i_pivotMap.put(cellData.getCellHandle(), ph);

									break;
								}
							}
						}

						if (areaType == 6)
						{
							// Only the first row header seen is compared with the first row
							// dimension label. A mismatch marks the table as custom, which
							// replaces the entries for the first row, column and layer handles.
							if (firstRowHandle == -1)
							{

								firstRowHandle = cellData.getCellHandle();
								// check to see if this is custom
								if (!(cellData.getCellText())
										  .equals(rowDimensionLabels.get(0)))
								{
									// this row label is not the one of
									// innermost dimension, custom table perhaps
									isCustomTable = true;
								}
							}
							for (int x = 0; x < rowDimensionLabels.size(); x++)
							{
								// if this was a row label of interest
								String rowLabel = rowDimensionLabels.get(x);
								if (rowLabel.equals(cellData.getCellText()))
								{
									// anchor column dimension, define from
									// dimension and position
									addFromPivotOption(2, rowDimensionLabels.size() - x - 1,
											pivot);
									pivot.append(",");
									pivot.append("new Array(");
									addFromPivotOption(1, 0, INNERMOST_COLUMN,
											pivot, false); // innermost anchor
									if (colDimensionLabels.size() > 0)
									{
										addFromPivotOption(1, colDimensionLabels.size(),
												OUTER_COLUMN,
												pivot, true); // outer anchor
									}
									addFromPivotOption(0, 0, LAYER, pivot, true);
									pivot.append(")");

									pivot.append(")");
									PivotHtml ph = new PivotHtml(pivot.toString());
									i_pivotMap.put(cellData.getCellHandle(), ph);

									break;
								}
							}
						}

						else if (areaType == 5)
						{
							if (firstColHandle == -1)
							{
								// we haven't yet seen a column header handle,
								// let's make this the default
								firstColHandle = cellData.getCellHandle();
								// check to see if this is custom
								if (!(cellData.getCellText())
										  .equals(colDimensionLabels.get(0)))
								{
									// this column label is not the one of
									// innermost dimension, custom table perhaps
									isCustomTable = true;
								}

							}
							for (int x = 0; x < colDimensionLabels.size(); x++)
							{
								// if this was a col label of interest
								String colLabel = colDimensionLabels.get(x);
								if (colLabel.equals(cellData.getCellText()))
								{
									// anchor row dimension, define from
									// dimension and position
									addFromPivotOption(1, colDimensionLabels.size() - x - 1,
											pivot);
									pivot.append(",");
									pivot.append("new Array(");
									addFromPivotOption(2, 0, INNERMOST_ROW, pivot, false);
									if (rowDimensionLabels.size() > 0)
									{
										addFromPivotOption(2, rowDimensionLabels.size(),
												OUTER_ROW, pivot, true);
									}
									addFromPivotOption(0, 0, LAYER, pivot, true);

									pivot.append(")");
									pivot.append(")");
									PivotHtml ph = new PivotHtml(pivot.toString());
									i_pivotMap.put(cellData.getCellHandle(), ph);

									break;
								}
							}
						}

						else if (areaType == 8)
						{
							if (firstLayerHandle == -1)
							{
								// we haven't yet seen a layer handle,
								// let's make this the default
								firstLayerHandle = cellData.getCellHandle();
								// check to see if this is custom
								if (!(cellData.getCellText())
										  .equals(layerDimensionLabels.get(0)))
								{
									// this layer label is not the one of
									// innermost dimension, custom table perhaps
									isCustomTable = true;
								}

							}
							// Am in a layer label
							TableLayer aLayer = i_lightPivotTable.getCurrentLayer();
							CellData[] layerCells = aLayer.getLayerCells();
							for (int x = 0; x < layerDimensionLabels.size(); x++)
							{
								for (CellData theCell : layerCells)
								{
									String cellText = theCell.getCellText();
									if (layerDimensionLabels.get(x)
															.trim()
															.equals(cellText.trim()))
									{
										// Each layer match starts a new builder. The entry is
										// keyed by the current layer's cell handle, not by
										// cellData's.
										pivot =
											new StringBuilder(
											(String) i_parameters.get(PIVOT_MENU_FUNCTION));
										pivot.append("(");
										pivot.append("event");
										pivot.append(",");

										addFromPivotOption(0,
												layerDimensionLabels.size() - x - 1, pivot);
										pivot.append(",");
										pivot.append("new Array(");
										addFromPivotOption(2,
												0,
												INNERMOST_ROW,
												pivot,
												false); // innermost
										// anchor

										if (rowDimensionLabels.size() > 0)
										{
											addFromPivotOption(2,
													rowDimensionLabels.size(),
													OUTER_ROW,
													pivot,
													true); // outer anchor
										}
										addFromPivotOption(1,
														   0,
														   INNERMOST_COLUMN,
														   pivot,
														   true); // innermost
										// anchor
										if (colDimensionLabels.size() > 0)
										{
											addFromPivotOption(1,
															   colDimensionLabels.size(),
															   OUTER_COLUMN,
															   pivot,
															   true); // outer
										}
										pivot.append(")");
										pivot.append(")");
										PivotHtml ph = new PivotHtml(pivot.toString());
										i_pivotMap.put(theCell.getCellHandle(), ph);
									}
								}
							}
						}

					}
					c += 1;
				}

			}
			r += 1;
		}
		// In a custom table the first row, column and layer handles get menus with position 0,
		// overwriting whatever label matching stored under those handles.
		if (isCustomTable)
		{
			// we'll have to hand-make the pivot menus
			// first do the row.
			if (firstRowHandle != -1)
			{
				StringBuilder pivot =
					new StringBuilder((String) i_parameters.get(PIVOT_MENU_FUNCTION));
				pivot.append("(");
				pivot.append("event");
				pivot.append(",");
				addFromPivotOption(2, 0, pivot);
				pivot.append(",");
				pivot.append("new Array(");
				// The custom row menu offers only the innermost column and the layer as targets.
				addFromPivotOption(1, 0, INNERMOST_COLUMN, pivot, false);
				addFromPivotOption(0, 0, LAYER, pivot, true);
				pivot.append(")");

				pivot.append(")");
				PivotHtml ph = new PivotHtml(pivot.toString());
				i_pivotMap.put(firstRowHandle, ph);
			}

			if (firstColHandle != -1)
			{
				StringBuilder pivot =
					new StringBuilder((String) i_parameters.get(PIVOT_MENU_FUNCTION));
				pivot.append("(");
				pivot.append("event");
				pivot.append(",");
				addFromPivotOption(1, 0, pivot);
				pivot.append(",");
				pivot.append("new Array(");
				addFromPivotOption(2, 0, INNERMOST_ROW, pivot, false);
				if (rowDimensionLabels.size() > 0)
				{
					addFromPivotOption(2,
							rowDimensionLabels.size(),
							OUTER_ROW,
							pivot,
							true);
				}
				addFromPivotOption(0, 0, LAYER, pivot, true);
				pivot.append(")");

				pivot.append(")");
				PivotHtml ph = new PivotHtml(pivot.toString());
				i_pivotMap.put(firstColHandle, ph);
			}
			if (firstLayerHandle != -1)
			{
				StringBuilder pivot =
					new StringBuilder((String) i_parameters.get(PIVOT_MENU_FUNCTION));
				pivot.append("(");
				pivot.append("event");
				pivot.append(",");
				addFromPivotOption(0, 0, pivot);
				pivot.append(",");
				pivot.append("new Array(");
				addFromPivotOption(2, 0, INNERMOST_ROW, pivot, false);
				if (rowDimensionLabels.size() > 0)
				{
					addFromPivotOption(2,
							rowDimensionLabels.size(),
							OUTER_ROW,
							pivot,
							true);
				}
				addFromPivotOption(1, 0, INNERMOST_COLUMN, pivot, true);
				if (colDimensionLabels.size() > 0)
				{
					addFromPivotOption(1,
							colDimensionLabels.size(),
							OUTER_COLUMN,
							pivot,
							true);
				}
				pivot.append(")");

				pivot.append(")");
				PivotHtml ph = new PivotHtml(pivot.toString());
				i_pivotMap.put(firstLayerHandle, ph);
			}

		}

	}

	/**
	 * Gets the image tag for pivot images.
	 * 
	 * @return the html simple element representing the image anchor.
	 */
	private HtmlSimpleElement makePivotImageTag()
	{
		// One IMG element is shared by every cell, and its onclick is set again before each write.
		HtmlSimpleElement pivotImage = new HtmlSimpleElement("IMG");

		pivotImage.addAttribute("ALT",
				(String) i_parameters.get(PIVOT_IMAGE_ALT));
		pivotImage.addAttribute("SRC", (String) i_parameters.get(PIVOT_IMAGE));
		return pivotImage;
	}

	/**
	 * Writes the table cell element, adding the pivot image with its onclick
	 * handler when pivoting is enabled and the cell has a pivot entry.
	 * 
	 * @param isPivotingEnabled
	 *            whether pivot images may be written
	 * @param cellElement
	 *            the table cell element to write
	 * @param pivotImgTag
	 *            the pivot image element
	 * @param cellData
	 *            the data cell contents.
	 * @param areaType
	 *            the area type of the cell
	 * @throws IOException
	 */
	private void writeElementWithPivotImageIfAppropriate(boolean isPivotingEnabled,
														 HtmlSimpleElement cellElement,
														 HtmlSimpleElement pivotImgTag,
														 CellData cellData,
														 int areaType)
		throws IOException
	{

		// Without pivoting, or for a null cell, the element is written whole with no image.
		if (isPivotingEnabled && cellData != null)
		{
			// open the table cell
			i_writer.append(cellElement.createOpenTagString());
			// write out the text
			i_writer.append(cellElement.getDecoratedValue());
			long cellHandle = cellData.getCellHandle();
			PivotHtml ph = null;
			// corner cells get no pivot image
			if (areaType != 4 && i_pivotMap != null
					&& i_pivotMap.containsKey(cellHandle))
			{
				// Removing the entry means each handle's pivot image is written at most once;
				// isUsed also blocks a second write of the same entry.
				ph = i_pivotMap.remove(cellHandle);
				if (ph == null)
				{
					ph = i_pivotMap.remove(cellData.getCellHandle());
				}
			}
			if (ph != null && !ph.isUsed())
			{
				// add the pivot string for onclick.
				pivotImgTag.addAttribute(" onclick", ph.getHtml());
				ph.setUsed(true);
				i_writer.append(pivotImgTag.createHtmlString());
			}
			i_writer.append(cellElement.createCloseTagString());

		}
		else
		{
			i_writer.append(cellElement.createHtmlString());
		}
	}

	private void addFromPivotOption(int type, int pos, StringBuilder pivot)
	{
		pivot.append("new NviznFacetItemPivotMenuInfo(");
		// Numbers are written as quoted strings. For example, type 2 at position 0 gives new
		// NviznFacetItemPivotMenuInfo('2','0').
		addQuotedInteger(pivot, type);
		pivot.append(",");
		addQuotedInteger(pivot, pos);
		pivot.append(")");
	}

	private void addFromPivotOption(int type, int pos, String value, StringBuilder pivot, boolean isAddComma)
	{
		// The leading comma is added only for items that follow another item in the same Array,
		// giving e.g. ,new NviznFacetItemPivotMenuInfo('1','0','INNERMOST_COLUMN').
		if (isAddComma)
		{
			pivot.append(",");
		}
		pivot.append("new NviznFacetItemPivotMenuInfo(");
		addQuotedInteger(pivot, type);
		pivot.append(",");
		addQuotedInteger(pivot, pos);
		pivot.append(",");
		addQuotedString(pivot, value);
		pivot.append(")");
	}

	private void addQuotedString(StringBuilder pivot, String value)
	{
		pivot.append("'");
		pivot.append(value);
		pivot.append("'");
	}

	private void addQuotedInteger(StringBuilder pivot, long value)
	{
		addQuotedString(pivot, new Long(value).toString());
	}

	/**
	 * Writes a layer selection control for the table; writes nothing if there
	 * are no layer dimensions.
	 * 
	 * @param layerCell
	 *            the layer cell the control is written for.
	 * @throws IOException
	 */
	private void createLayerControl(CellData layerCell, HtmlSimpleElement pivotElement) throws IOException
	{
		// first get the layer dimensions
		ArrayList<String> layerDimensionLabels = new ArrayList<String>();
		long[] dimHandles = PivotTable.GetLayerDimensions(i_lightPivotTable.getTableHandle());
		HeaderCellData aCell = new HeaderCellData();
		if (dimHandles != null)
		{
			for (long l : dimHandles)
			{
				CellText.fillInCellData(aCell,
											 i_lightPivotTable.getTableHandle(),
											 l,
											 i_lightPivotTable.getCellFormatter());
				layerDimensionLabels.add(aCell.getCellText());
			}
		}

		// With no layer dimensions nothing is written, and the TD the caller has already opened
		// stays empty.
		if (layerDimensionLabels.size() == 0)
		{
			return;
		}

		// next create a LinkedHashSet per layer dimension to hold unique
		// category strings in the order they are found
		int count = dimHandles.length;
		// One insertion-ordered set per dimension, so each category appears once, in the order the
		// layers are visited.
		final LinkedHashSet<String>[] categoriesArray = new LinkedHashSet[count];

		for (int i = 0; i < count; i++)
		{
			categoriesArray[i] =
				new LinkedHashSet<String>();
		}

		// but first, I have to know based on layer heading role where the
		// dimension values are going to be
		ArrayList<Integer> allRoles = new ArrayList<Integer>();
		// record where each dimension's roles start
		int[] dimPos = new int[count];
		// The roles of all dimensions are stored back to back, and dimPos holds where each one
		// starts. With 3 roles for dimension 0 and 2 for dimension 1, dimPos is {0, 3} and
		// rolesArray has 5 entries.
		for (int i = 0; i < count; i++)
		{
			// fill up the roles array using lightpivottable layer handle
			dimPos[i] = allRoles.size();
			int[] roles =
				DisplayHeadings.LayerHeadingGetRoles(i, i_lightPivotTable.getLayerHandle(), false);
			for (int r : roles)
			{
				allRoles.add(r);
			}
		}
		// turn the arraylist into an array
		int[] rolesArray = new int[allRoles.size()];
		for (int i = 0; i < rolesArray.length; i++)
		{
			rolesArray[i] = allRoles.get(i);
		}

		// I'm going to identify whether the table is 'custom'
		boolean isCustomTable = false;

		// Next make a quick check to see if this is a 'custom' table
		if (count == 1)
		{
			// profile has one layer dimension

			String firstLayerLabel = layerDimensionLabels.get(0);
			// get layer enumeration for my layer heading
			final long headingHandle =
				DisplayHeadings.LayerHeadingConstruct(i_lightPivotTable.getTableHandle(),
														   true);

			// The custom check runs only with a single layer dimension. If any layer's first
			// title, with role 2, differs from the dimension label, the table is treated as
			// custom.
			if (headingHandle != 0)
			{
				CellData cd = new CellData();
				while (DisplayHeadings.LayerHeadingNextLayer(headingHandle))
				{
					// get layer titles for my layer heading
					long[] titles = DisplayHeadings.LayerHeadingGetLayerTitles(headingHandle);
					if (rolesArray[0] == 2
							&& titles.length > 0)
					{
						// compare the first title to the layer dimension label
						CellText.fillInCellData(cd,
													 i_lightPivotTable.getTableHandle(),
													 titles[0],
													 i_lightPivotTable.getCellFormatter());
						if (!firstLayerLabel.equals(cd.getCellText()))
						{
							// this label is not the one of the layer
							// dimension, custom table perhaps; no need to look
							// through further
							isCustomTable = true;
							break;
						}
					}
				}

			}
			// Each constructed heading is released with LayerHeadingDestroy once its iteration
			// ends.
			DisplayHeadings.LayerHeadingDestroy(headingHandle);
		}

		// A second heading walks every layer from the start to collect categories.
		final long layerHeadingHandle =
			DisplayHeadings.LayerHeadingConstruct(i_lightPivotTable.getTableHandle(), true);
		if (layerHeadingHandle != 0)
		{
			CellData cd = new CellData();
			while (DisplayHeadings.LayerHeadingNextLayer(layerHeadingHandle))
			{
				// get layer titles
				long[] titles = DisplayHeadings.LayerHeadingGetLayerTitles(layerHeadingHandle);
				int index = 0; // index of the current layer dimension
				// For a custom table, only the title at position 1 is kept, always in the first
				// set. Options for custom tables come from getAllLayerTitles instead of these
				// sets.
				if (isCustomTable)
				{
					// in the custom table all categories go to one
					final StringBuffer m_s = new StringBuffer();
					for (int i = 0; i < rolesArray.length; i++)
					{
						CellText.fillInCellData(cd,
													 i_lightPivotTable.getTableHandle(),
													 titles[i],
													 i_lightPivotTable.getCellFormatter());
						m_s.append(cd.getCellText())
						   .append(" ");

						if (i == 1)
						{
							categoriesArray[index].add(cd.getCellText());
						}
					}

				}
				else
				{
					// create string for this category
					String currCategory = "";
					final StringBuffer m_s = new StringBuffer();
					for (int i = 0; i < rolesArray.length; i++)
					{
						// is this cell at a position which will hold a dimension
						// value ?
						boolean isDim = false;
						// A position that starts a dimension resets the category. Its title joins
						// the category only when it differs from the dimension label.
						for (int dP : dimPos)
						{
							if (i == dP)
							{
								isDim = true;
								break;
							}
						}
						CellText.fillInCellData(cd,
													 i_lightPivotTable.getTableHandle(),
													 titles[i],
													 i_lightPivotTable.getCellFormatter());
						if (!isDim)
						{
							currCategory = currCategory + cd.getCellText() + " ";
						}
						else
						{
							currCategory = "";
							if (!layerDimensionLabels.get(index)
														 .equals(cd.getCellText()))
							{
								m_s.append(layerDimensionLabels.get(index))
								   .append(" ");
								// the title is not the dimension name, so it
								// belongs to the category name
								currCategory =
									currCategory + cd.getCellText() +
											" ";
							}

						}
						// build up the string representation (includes
						// dimension name if it differs)
						m_s.append(cd.getCellText())
						   .append(" ");

						// Role 3 closes the current dimension's category, so later titles belong
						// to the next dimension. Categories keep a trailing space, e.g. "North ",
						// which is why option matching below trims.
						if (rolesArray[i] == 3)
						{
							// category complete for this dimension
							categoriesArray[index].add(currCategory);
							index++;
						}

					}

				}

			}

			DisplayHeadings.LayerHeadingDestroy(layerHeadingHandle);
		}

		// now we have to display one select box per dimension
		final TableLayer currentLayer = i_lightPivotTable.getCurrentLayer();
		final CellData[] layerCells = currentLayer.getLayerCells();

		// create a table which will hold one row for everything
		HtmlSimpleElement layerTableEle = new HtmlSimpleElement("TABLE", "&nbsp", null, null);
		// I want it to align to the left
		layerTableEle.addAttribute("ALIGN", "left");
		i_writer.append(layerTableEle.createOpenTagString());

		// Each layer dimension gets one row holding its label, a pivot cell and a select box.
		for (int i = 0; i < layerDimensionLabels.size(); i++)
		{
			HtmlSimpleElement rowEle = new HtmlSimpleElement("TR", "&nbsp", null, null);
			i_writer.append(rowEle.createOpenTagString());

			// Add a cell containing the variable/layer name
			HtmlSimpleElement labelCellEle = new HtmlSimpleElement("TD", "&nbsp", null, null);
			// align the text to the right side so the select boxes line up
			labelCellEle.addAttribute("ALIGN", "right");
			i_writer.append(labelCellEle.createOpenTagString());

			// Custom tables show the current layer cells joined by spaces instead of the dimension
			// label.
			if (!isCustomTable)
			{
				i_writer.append(escapeHtml(layerDimensionLabels.get(i)));
			}
			else
			{
				// go through current layer dimensions and append my layer
				// dimension
				String layerText = "";
				for (CellData theCell : layerCells)
				{
					layerText += theCell.getCellText() + " ";
				}
				i_writer.append(escapeHtml(layerText.trim()));
			}

			i_writer.append(labelCellEle.createCloseTagString());

			// pivot menu if I need it
			HtmlElement pivotCell = new HtmlElement("TD");
			i_writer.append(pivotCell.createOpenTagString());

			// iterate to see if anything I have matches this one, add pivot
			// controls
			for (CellData theCell : layerCells)
			{
				String cellText = theCell.getCellText();
				if (layerDimensionLabels.get(i)
										.trim()
										.equals(cellText.trim()))
				{
					addPivotControlIfNeeded(theCell, pivotElement);
					break;
				}
			}
			// close this cell containing pivot control
			i_writer.append(pivotCell.createCloseTagString());

			HtmlSimpleElement selectCellEle = new HtmlSimpleElement("TD", "&nbsp", null, null);
			// trying to create a cell roughly as wide as the wide ones
			selectCellEle.addAttribute("STYLE", "width:125px");
			i_writer.append(selectCellEle.createOpenTagString());
			HtmlSimpleElement selectEle =
					new HtmlSimpleElement("SELECT", layerDimensionLabels.get(i), null, null);
			selectEle.addAttribute("STYLE", "width:100%");
			// setLayers is used unless LAYER_CONTROL_CALLBACK_FUNCTION is set, and the handler
			// receives the select element itself.
			String layerHandler = "setLayers";
			if (i_parameters.get(LAYER_CONTROL_CALLBACK_FUNCTION) != null)
			{
				layerHandler =
					(String) i_parameters.get(LAYER_CONTROL_CALLBACK_FUNCTION);
			}
			selectEle.addAttribute("onchange", layerHandler + "(" + "this" + ")");
			i_writer.append(selectEle.createOpenTagString());

			Iterator ite;
			HtmlSimpleElement sEle;
			boolean found = false;
			String opValue;
			if (isCustomTable)
			{
				// in a custom table the options are all layer titles
				Vector<String> allLayers =
						i_lightPivotTable.getAllLayerTitles();
				for (int j = 0; j < allLayers.size(); j++)
				{
					// create the elements for writing out
					sEle = new HtmlSimpleElement("OPTION", escapeHtml(allLayers.get(j)
																	.trim()), null, null);
					sEle.addAttribute("VARIABLE", allLayers.get(j)
														   .trim());
					sEle.addAttribute("CATEGORY", allLayers.get(j)
														   .trim());

					// if none has yet been selected
					if (!found)
					{
						// A custom option is selected when its title starts with one current-layer
						// cell's text and ends with a later one's.
						boolean anchorFound = false;
						// select the option whose title starts with one
						// current layer cell and ends with a later one
						for (CellData theCell : layerCells)
						{
							String cellText = theCell.getCellText();
							if (allLayers.get(j)
										 .trim()
										 .startsWith(cellText.trim()))
							{
								anchorFound = true;
							}
							else
							{
								if (anchorFound &&
										allLayers.get(j)
												 .trim()
												 .endsWith(cellText.trim()))
								{
									// select it
									sEle.addAttribute("SELECTED",
														   "true");
									found = true;
									break;
								}
							}
						}
					}
					// write out the element
					i_writer.append(sEle.createHtmlString());
				} // end for j
			}
			else
			{

				ite = categoriesArray[i].iterator();

				// iterate through labels for this dimension, create op nodes
				while (ite.hasNext())
				{
					opValue = (String) ite.next();
					// create the elements for writing out
					sEle = new HtmlSimpleElement("OPTION", escapeHtml(opValue), null, null);

					sEle.addAttribute("VARIABLE", layerDimensionLabels.get(i));
					sEle.addAttribute("CATEGORY", opValue);

					// if none has yet been selected
					if (!found)
					{
						// Current-layer cells are read in order. An option is selected when its
						// trimmed text equals a cell that follows the cell holding the dimension
						// label, and found stops any later option from being selected too.
						boolean anchorFound = false;
						for (CellData theCell : layerCells)
						{
							String cellText = theCell.getCellText();
							if (layerDimensionLabels.get(i)
													.trim()
													.equals(cellText.trim()))
							{
								// the dimensions are correct
								anchorFound = true;
							}
							else
							{
								// are the names also correct?
								if (anchorFound && opValue.trim()
												 .equals(cellText.trim()))
								{
									// select it and set found to true
									sEle.addAttribute("SELECTED",
														   "true");
									found = true;
									break;
								}
							}
						}
					}
					// write out the element
					i_writer.append(sEle.createHtmlString());
				}
			}

			// I'm done writing options for this select box, end select tag
			i_writer.append(selectEle.createCloseTagString());
			// done writing out this cell
			i_writer.append(selectCellEle.createCloseTagString());
			// end rowEle
			i_writer.append(rowEle.createCloseTagString());

		} // done writing out all layer dimensions

		// done write table
		i_writer.append(layerTableEle.createCloseTagString());

	}

	private void addPivotControlIfNeeded(CellData theCell,
										 HtmlSimpleElement pivotElement) throws IOException
	{
		// An image is written only when pivot controls apply and the handle still has an unused
		// entry; removing the entry keeps it from being written again.
		if (isAddPivotControls() && i_pivotMap != null
				&& i_pivotMap.containsKey(theCell.getCellHandle()))
		{
			PivotHtml ph = i_pivotMap.remove(theCell.getCellHandle());
			if (ph != null && !ph.isUsed())
			{
				pivotElement.addAttribute(" onclick", ph.getHtml());
				i_writer.append(pivotElement.createOpenTagString());
				i_writer.append(pivotElement.createCloseTagString());
			}
		}

	}

	/**
	 * Determines whether we can create pivot controls for the table.
	 * 
	 * @return true if the menu function has been set, and there are actually
	 *         layer dimensions.
	 */
	private boolean isAddPivotControls()
	{
		// Without a menu function no pivot map is built, and a table with no layers gets no pivot
		// map either.
		return (i_parameters.get(PIVOT_MENU_FUNCTION) != null)
			&& (i_lightPivotTable.getLayerCount() > 0);
	}

	/**
	 * Determines whether we need to have a layer control: true when the table
	 * has width > 0.
	 * 
	 * @return boolean
	 */
	private boolean needsLayerControl()
	{
		// Any positive width counts. The control itself is still written only where a layer cell
		// (area 8) occurs.
		return (i_lightPivotTable.getTableSize().width > 0);
	}

	/**
	 * Goes from a light table area type to a AreaData object.
	 * 
	 * @param data
	 *            LightPivotTable
	 * @param areaType
	 *            int
	 * @return AreaData
	 */
	private AreaData getAreaData(LightPivotTable data, int areaType)
	{
		AreaData areaData = null;
		// Area codes are 1 title, 2 caption, 3 footnote, 4 corner, 5 column header, 6 row header,
		// 7 data and 8 layer. Layer cells use the caption format, and any other code yields null.
		switch (areaType)
		{
			case 1:
			{
				areaData = data.getTitleFormat();
				break;
			}
			case 2:
			{
				areaData = data.getCaptionFormat();
				break;
			}
			case 3:
			{
				areaData = data.getFootnoteFormat();
				break;
			}
			case 4:
			{
				areaData = data.getCornerFormat();
				break;
			}
			case 5:
			{
				areaData = data.getColumnHeaderFormat();
				break;
			}
			case 6:
			{
				areaData = data.getRowHeaderFormat();
				break;
			}
			case 7:
			{
				areaData = data.getDataFormat();
				break;
			}
			default:
			{
				areaData = null;
				break;
			}

			case 8:
			{
				areaData = data.getCaptionFormat();
				break;
			}
		}

		return areaData;
	}

	class PivotingInfo
	{
		int mFromPos;
		int mToPos;
		int mFromType;
		int mToType;

		PivotingInfo(int fromPos, int toPos, int fromType, int toType)
		{
			mFromPos = fromPos;
			mToPos = toPos;
			mFromType = fromType;
			mToType = toType;
		}
	}

	/**
	 * Holds the pivot menu call for a cell and whether it has been written.
	 */
	protected static class PivotHtml
	{

		private String html;
		private boolean isUsed;

		protected PivotHtml(String html)
		{
			this.html = html;
		}

		/**
		 * True once the entry's image has been written, so it is not written again.
		 */
		protected boolean isUsed()
		{
			return isUsed;
		}

		private void setUsed(boolean used)
		{
			isUsed = used;
		}

		public String getHtml()
		{
			return html;
		}

	}

}
