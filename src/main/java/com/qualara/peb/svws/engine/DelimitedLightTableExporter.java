package com.qualara.peb.svws.engine;

import com.qualara.bagpipe.factory.CellData;
import com.qualara.bagpipe.factory.CellText;
import com.qualara.bagpipe.factory.DisplayHeadings;
import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.java_client.core.documents.output.lighttable.HeaderCellData;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.java_client.core.documents.output.lighttable.TableLayer;
import com.qualara.shared.export.DocumentExportOptions;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Class for exporter output LightTable into delimited text
 */
public class DelimitedLightTableExporter {

    /**
     * Writes one table as delimited text, one table row per line, quoting each cell CSV-style when
     * needed.
     */
    protected final PrintWriter out;

    private LightPivotTable i_lightPivotTable;

    private boolean captionAndFootnotes = true;

    private String delimiter;
    
	private String line_separator = "\n";

	/**
	 * Constructs a Output Table exporter using the default delimiter tab.
	 * 
	 * @param out
	 * @param lightPivotTable
	 */
	public DelimitedLightTableExporter(PrintWriter out, LightPivotTable lightPivotTable) {
		this(out, lightPivotTable, "\t");
	}

	/**
	 * Constructs a Output Table exporter with the given delimiter.
	 * 
	 * @param out
	 * @param lightPivotTable
	 * @param delimiter
	 */
	public DelimitedLightTableExporter(PrintWriter out, LightPivotTable lightPivotTable, String delimiter) {
		this.out = out;
		i_lightPivotTable = lightPivotTable;
		this.delimiter = delimiter;
		// The platform line separator is used unless it is missing or empty, in which case "\n" is
		// kept.
		String separator = System.getProperty("line.separator");
		if (separator != null && separator.length() > 0) {
		    line_separator = separator;
		}
	}

	/**
	 * @param o The document exporter options
	 * @return Whether the table was exported
	 * @throws IOException
	 */
	public boolean exportTable(DocumentExportOptions o) throws IOException {
		// If we don't have a lightpivot table we can't export
		if (i_lightPivotTable == null) {
			// Returns false only when there is no table.
			return false;
		}

		final boolean includeFootnotes = o.isIncludeFootnotesAndCaptions();
		boolean layerAdded = false;
		Dimension tableDim = i_lightPivotTable.getTableCellDimensions();
		for (int row = 0; row < tableDim.height; row++) {
			int area = i_lightPivotTable.getCellAreaType(row, 0);
			// area types 1, 2 and 3 are skipped unless footnotes and captions are included
			if (!(!includeFootnotes
					&& (area == 2 || area == 3 || area == 1))) {
				boolean putDelimiter = false;
				for (int col = 0; col < tableDim.width; col++) {
					CellData cellData = i_lightPivotTable.getCell(row, col);
					Rectangle bounds = i_lightPivotTable.getCellRect(row, col);
					if (bounds != null && cellData != null) {
						// A delimiter goes before every printed cell except the first. Cells
						// without bounds or data are skipped with no delimiter, so later columns
						// can shift left.
						if (putDelimiter) {
							out.print(delimiter);
						}
						putDelimiter = true;
						// area type 8 holds the layer cells
						if (area == 8 && cellData != null) {
							// The layer control is written only once per export, at the first
							// layer cell; later layer cells add only a delimiter.
							if (!layerAdded) {
								createLayerControl(cellData);
								layerAdded = true;
							}
						} else if (cellData != null) {
							out.print(convertToCSV(cellData.getCellText()));
						}
					}
				}
				// Every kept row ends with the separator, even when no cell was printed.
				out.print(line_separator);
			}
		}
		return true;
	}

	private void createLayerControl(CellData cellDataX) throws IOException {
		// Writes each layer dimension's label followed by the option currently shown for it.
		// Nothing is written when the table has no layer dimensions.
		ArrayList<String> dimensionLabels = new ArrayList<String>();
		long[] layerHandles = PivotTable.GetLayerDimensions(i_lightPivotTable.getTableHandle());
		HeaderCellData aCell = new HeaderCellData();
		if (layerHandles != null) {
			for (long handle : layerHandles) {
				CellText.fillInCellData(aCell, i_lightPivotTable.getTableHandle(), handle,
						i_lightPivotTable.getCellFormatter());
				dimensionLabels.add(aCell.getCellText());
			}
		}
		if (dimensionLabels.size() == 0) {
			return;
		}

		// for layer control export
		int numLayers = layerHandles.length;
		// Linked sets drop repeated options while keeping the order in which the layers list them.
		LinkedHashSet<String>[] categoriesArray = new LinkedHashSet[numLayers];
		for (int i = 0; i < numLayers; i++) {
			categoriesArray[i] = new LinkedHashSet<String>();
		}
		ArrayList<Integer> allRoles = new ArrayList<Integer>();
		// dimPos[i] is the index in rolesArray where dimension i's roles begin. Example: two
		// dimensions with 2 and 3 roles give dimPos {0, 2} and five roles in all.
		int[] dimPos = new int[numLayers];
		for (int i = 0; i < numLayers; i++) {
			dimPos[i] = allRoles.size();
			final int[] roles = DisplayHeadings.LayerHeadingGetRoles(i, i_lightPivotTable.getLayerHandle(), false);
			for (int r : roles) {
				allRoles.add(r);
			}
		}
		int[] rolesArray = new int[allRoles.size()];
		for (int i = 0; i < rolesArray.length; i++) {
			rolesArray[i] = allRoles.get(i);
		}
		// A single-layer table counts as custom when any role-2 title differs from the dimension
		// label; its titles then form one option list.
		boolean isCustomTable = false;
		if (numLayers == 1) {
			String firstLayerLabel = dimensionLabels.get(0);
			long hHeading1 = DisplayHeadings.LayerHeadingConstruct(i_lightPivotTable.getTableHandle(), true);
			if (hHeading1 != 0) {
				CellData cellData = new CellData();
				for (; DisplayHeadings.LayerHeadingNextLayer(hHeading1);) {
					final long[] titles = DisplayHeadings.LayerHeadingGetLayerTitles(hHeading1);
					if (rolesArray[0] == 2 && titles.length > 0) {
						CellText.fillInCellData(cellData, i_lightPivotTable.getTableHandle(), titles[0],
								i_lightPivotTable.getCellFormatter());
						if (!firstLayerLabel.equals(cellData.getCellText())) {
							isCustomTable = true;
							break;
						}
					}
				}
			}
			DisplayHeadings.LayerHeadingDestroy(hHeading1);
		}

		long hHeading = DisplayHeadings.LayerHeadingConstruct(i_lightPivotTable.getTableHandle(), true);
		if (hHeading != 0) {
			CellData cellData = new CellData();
			for (; DisplayHeadings.LayerHeadingNextLayer(hHeading);) {

				final long[] titles = DisplayHeadings.LayerHeadingGetLayerTitles(hHeading);
				int categoryIndex = 0;
				if (isCustomTable) {
					// For custom tables, all titles of a layer, each followed by a space, form one
					// option for dimension 0.
					String str = "";
					StringBuffer key = new StringBuffer();
					for (int k = 0; k < rolesArray.length; k++) {
						CellText.fillInCellData(cellData, i_lightPivotTable.getTableHandle(), titles[k],
								i_lightPivotTable.getCellFormatter());
 					    key.append(cellData.getCellText()).append(" ");
					    str += cellData.getCellText() + " ";
					}
					categoriesArray[0].add(str);
				} else {
					String str = "";
					StringBuffer key = new StringBuffer();
					for (int k = 0; k < rolesArray.length; k++) {
						boolean isDimPos = false;
						for (int n : dimPos) {
							if (k == n) {
								isDimPos = true;
								break;
							}
						}
						CellText.fillInCellData(cellData, i_lightPivotTable.getTableHandle(), titles[k],
								i_lightPivotTable.getCellFormatter());
						// At a dimension's first title the option text restarts, and that title is
						// left out when it equals the dimension label.
						if (isDimPos) {
							str = "";
							if( dimensionLabels.get(categoryIndex).equals(cellData.getCellText())==false) {
								key.append(dimensionLabels.get(categoryIndex)).append(" ");
								str += cellData.getCellText() + " ";
							}							
						} else {
							str += cellData.getCellText() + " ";
						}
					    key.append(cellData.getCellText()).append(" ");
					    // role 3 ends the titles of one layer dimension
					    if ( rolesArray[k] == 3) {
    		                categoriesArray[categoryIndex].add(str);
	    					categoryIndex+=1;
						}
					}
				}
			}
			DisplayHeadings.LayerHeadingDestroy(hHeading);
		}

		TableLayer currentLayer = i_lightPivotTable.getCurrentLayer();
		CellData[] layerCells = currentLayer.getLayerCells();
		// Custom tables print the first layer cell's text instead of the dimension label.
		for (int i = 0; i < dimensionLabels.size(); i++) {
			if (isCustomTable) {
				out.append(convertToCSV(layerCells[0].getCellText()));
			} else {
				out.append(convertToCSV(dimensionLabels.get(i)));
			}
			out.append("  ");
			boolean selected = false;
			Iterator ite = categoriesArray[i].iterator();
			while (ite.hasNext()) {
				final String optionStr = (String) ite.next();
				// Only the first matching option is written. A match must come after the cell
				// holding the dimension label, except in custom tables, where any cell matches. If
				// nothing matches, the label gets no line separator.
				if (selected == false) {
					boolean found = false;
					for (CellData layerCellData : layerCells) {
						final String cellText = layerCellData.getCellText();
						if (isCustomTable || dimensionLabels.get(i).trim().equals(cellText.trim())) {
							found = true;
						} else if (found) {
							if (optionStr.trim().equals(cellText.trim())) {
								out.append(convertToCSV(optionStr.trim()));
								out.print(line_separator);
								selected = true;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param captionAndFootnotes
	 *            The captionAndFootnotes to set.
	 */
	public void setCaptionAndFootnotes(boolean captionAndFootnotes) {
		this.captionAndFootnotes = captionAndFootnotes;
	}

	/**
	 * @param delimiter
	 *            The delimiter to set.
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return Returns the delimiter.
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * @return Returns the captionAndFootnotes.
	 */
	public boolean isCaptionAndFootnotes() {
		return captionAndFootnotes;
	}

	/**
	 * Quotes the string when it contains separators, the delimiter, whitespace or quotes.
	 * 
	 * @param contentString
	 * @return the quoted string
	 */
	private String convertToCSV(String contentString) {
		// Quotes text containing a comma, the delimiter, space, CR, LF, tab or double quote, and
		// doubles inner quotes. Example: a"b becomes "a""b".
		boolean needDoubleQuote = false;
		if (contentString.indexOf(",") != -1 || contentString.indexOf(" ") != -1 || contentString.indexOf("\r") != -1
				|| contentString.indexOf("\n") != -1 || contentString.indexOf("\t") != -1 || contentString.indexOf(delimiter) != -1) {
			needDoubleQuote = true;
		}
		if (contentString.indexOf("\"") != -1) {
			needDoubleQuote = true;
			contentString = replace(contentString, "\"", "\"\"");
		}
		if (needDoubleQuote) {
			contentString = "\"" + contentString + "\"";
		}
		return contentString;
	}

	/**
	 * Returns a string replaced match pattern with a new one
	 * 
	 * @param original
	 *            string to be replaced
	 * @param pattern
	 * @param replace
	 * @return return replaced string
	 */
	public static String replace(String original, String pattern, String replace) {
		// Replaces non-overlapping matches from left to right and returns the input as it is when
		// nothing matches. Example: replace("x-y-z", "-", "+") gives "x+y+z".
		final int len = pattern.length();
		int found = original.indexOf(pattern);
		if (found > -1) {
			StringBuffer sb = new StringBuffer();
			int start = 0;
			while (found != -1) {
				sb.append(original.substring(start, found)); // append the part of the string in front of the match
				sb.append(replace);
				start = found + len;
				found = original.indexOf(pattern, start);
			}
			sb.append(original.substring(start)); // append the last part
			return sb.toString();
		} else {
			return original;
		}
	}
}
