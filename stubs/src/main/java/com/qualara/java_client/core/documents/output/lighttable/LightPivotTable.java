/*
 * Stand-in for the light table view of a pivot table: the table of one layer laid out as a grid of
 * cells, each grid position with an area type (1 title, 2 caption, 3 footnote, 4 corner, 5 column
 * header, 6 row header, 7 data, 8 layer). Rows from the top: title, one layer row (when there are
 * layer dimensions), two column header rows per column dimension (its label, then its categories;
 * outermost first), the data rows, one row per caption, one row per footnote. Columns from the
 * left: two row header columns per row dimension (label, categories; outermost first), then the
 * data columns. A spanning cell sits at its top left position; the positions it covers have no
 * cell and no rectangle.
 */
package com.qualara.java_client.core.documents.output.lighttable;

import com.qualara.bagpipe.factory.AreaData;
import com.qualara.bagpipe.factory.CellData;
import com.qualara.bagpipe.factory.CellText;
import com.qualara.bagpipe.factory.DisplayHeadings;
import com.qualara.bagpipe.factory.PivotTable;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.util.Vector;

public class LightPivotTable {

	private static final int ROW_HEIGHT = 20;

	private final long i_tableHandle;
	private final FontRenderContext i_frc;
	private final CellFormatter i_formatter = new CellFormatter();
	private final TableMeasurer i_measurer = new TableMeasurer();
	private final AreaData[] i_formats = new AreaData[9];

	private int i_currentLayer;
	private int i_layerCount;
	private boolean i_hasTitle;
	private int i_headerRows;
	private int i_dataColumns;
	private CellData[][] i_cells;
	private int[][] i_areas;
	private boolean[][] i_origins;
	private CellData[] i_layerCells;
	private int[] i_columnWidths;

	public LightPivotTable(long tableId, long tableHandle, FontRenderContext frc) {
		i_tableHandle = tableHandle;
		i_frc = frc;
		for (int area = 1; area <= 8; area++) {
			i_formats[area] = PivotTable.GetAreaFormat(tableHandle, area);
		}
		reloadTable();
	}

	/** Lays the table out again from the pivot table (after a pivot). */
	public void reloadTable() {
		long t = i_tableHandle;
		long[] rows = PivotTable.GetRowDimensions(t);
		long[] columns = PivotTable.GetColumnDimensions(t);
		long[][] rowCategories = categories(rows);
		long[][] columnCategories = categories(columns);
		long[] layers = PivotTable.GetLayerDimensions(t);
		i_layerCount = layers.length == 0 ? 0 : product(categories(layers), 0);
		i_currentLayer = Math.max(0, Math.min(i_currentLayer, i_layerCount - 1));
		long[] layerTitles = layerTitles(i_currentLayer);
		long title = PivotTable.GetTitle(t);
		long[] captions = PivotTable.GetCaptions(t);
		long[] footnotes = PivotTable.GetFootnotes(t);

		int dataRows = product(rowCategories, 0);
		i_dataColumns = product(columnCategories, 0);
		int headerColumns = 2 * rows.length;
		i_headerRows = 2 * columns.length;
		i_hasTitle = title != 0;
		int width = headerColumns + i_dataColumns;
		int height = (i_hasTitle ? 1 : 0) + (i_layerCount > 0 ? 1 : 0) + i_headerRows + dataRows + captions.length + footnotes.length;
		i_cells = new CellData[height][width];
		i_areas = new int[height][width];
		i_origins = new boolean[height][width];
		i_columnWidths = null;

		i_layerCells = new CellData[layerTitles.length];
		for (int i = 0; i < layerTitles.length; i++) {
			i_layerCells[i] = header(layerTitles[i], 1, 1);
		}
		int row = 0;
		if (i_hasTitle) {
			place(row++, 0, 1, width, 1, header(title, 1, width));
		}
		if (i_layerCount > 0) {
			place(row++, 0, 1, width, 8, header(layers[0], 1, width));
		}
		if (i_headerRows > 0 && headerColumns > 0) {
			place(row, 0, i_headerRows, headerColumns, 4, header(0, i_headerRows, headerColumns));
		}
		headers(columns, columnCategories, row, headerColumns, true);
		row += i_headerRows;
		headers(rows, rowCategories, row, 0, false);
		long[] at = new long[rows.length + columns.length + layerTitles.length / 2];
		for (int i = 0; i < layerTitles.length / 2; i++) {
			at[rows.length + columns.length + i] = layerTitles[2 * i + 1];
		}
		for (int r = 0; r < dataRows; r++) {
			leaf(rowCategories, r, at, 0);
			for (int c = 0; c < i_dataColumns; c++) {
				leaf(columnCategories, c, at, rows.length);
				long cell = PivotTable.GetCell(t, at);
				CellData data = null;
				if (cell != 0) {
					data = new CellData();
					CellText.fillInCellData(data, t, cell, i_formatter);
				}
				place(row + r, headerColumns + c, 1, 1, 7, data);
			}
		}
		row += dataRows;
		for (long caption : captions) {
			place(row++, 0, 1, width, 2, header(caption, 1, width));
		}
		for (long footnote : footnotes) {
			place(row++, 0, 1, width, 3, header(footnote, 1, width));
		}
	}

	private long[][] categories(long[] dimensions) {
		long[][] categories = new long[dimensions.length][];
		for (int i = 0; i < dimensions.length; i++) {
			categories[i] = PivotTable.GetCategories(i_tableHandle, dimensions[i]);
		}
		return categories;
	}

	/** The number of category combinations of the dimensions from index 'from' on. */
	private static int product(long[][] categories, int from) {
		int product = 1;
		for (int i = from; i < categories.length; i++) {
			product *= categories[i].length;
		}
		return product;
	}

	/** The categories of leaf 'index' (innermost varies fastest) into at[offset...]. */
	private static void leaf(long[][] categories, int index, long[] at, int offset) {
		for (int k = categories.length - 1; k >= 0; k--) {
			at[offset + k] = categories[k][index % categories[k].length];
			index /= categories[k].length;
		}
	}

	/** Label and category headers of row (across false) or column dimensions, from (row, col) on. */
	private void headers(long[] dimensions, long[][] categories, int row, int col, boolean across) {
		int leaves = product(categories, 0);
		for (int k = 0; k < dimensions.length; k++) {
			int span = product(categories, k);
			int categorySpan = product(categories, k + 1);
			for (int start = 0; span > 0 && start < leaves; start += span) {
				placeHeader(row, col, across, 2 * k, start, span, dimensions[k]);
				for (int j = 0; j < categories[k].length; j++) {
					placeHeader(row, col, across, 2 * k + 1, start + j * categorySpan, categorySpan, categories[k][j]);
				}
			}
		}
	}

	/** A header at 'level' (a row of the column header, a column of the row header) over leaves start... */
	private void placeHeader(int row, int col, boolean across, int level, int start, int span, long handle) {
		if (across) {
			place(row + level, col + start, 1, span, 5, header(handle, 1, span));
		} else {
			place(row + start, col + level, span, 1, 6, header(handle, span, 1));
		}
	}

	private HeaderCellData header(long handle, int rowSpan, int columnSpan) {
		HeaderCellData cell = new HeaderCellData();
		CellText.fillInCellData(cell, i_tableHandle, handle, i_formatter);
		cell.setSpans(rowSpan, columnSpan);
		return cell;
	}

	private void place(int row, int col, int rowSpan, int columnSpan, int area, CellData cell) {
		i_cells[row][col] = cell;
		i_origins[row][col] = true;
		for (int r = row; r < row + rowSpan; r++) {
			for (int c = col; c < col + columnSpan; c++) {
				i_areas[r][c] = area;
			}
		}
	}

	/** The title handles of one layer, or none when the table has no layers. */
	private long[] layerTitles(int layer) {
		long heading = DisplayHeadings.LayerHeadingConstruct(i_tableHandle, true);
		long[] titles = new long[0];
		for (int i = 0; i <= layer && DisplayHeadings.LayerHeadingNextLayer(heading); i++) {
			titles = DisplayHeadings.LayerHeadingGetLayerTitles(heading);
		}
		DisplayHeadings.LayerHeadingDestroy(heading);
		return titles;
	}

	/** Measures the column widths (pixels) from the cell texts in their area fonts. */
	public void measureTable() {
		int width = i_cells.length == 0 ? 0 : i_cells[0].length;
		int[] manual = i_measurer.manualWidths();
		if (manual != null && manual.length == width) {
			i_columnWidths = manual.clone();
			return;
		}
		i_columnWidths = new int[width];
		for (int r = 0; r < i_cells.length; r++) {
			for (int c = 0; c < width; c++) {
				CellData cell = i_cells[r][c];
				boolean spans = cell instanceof HeaderCellData && ((HeaderCellData) cell).getColumnSpan() > 1;
				int textWidth = 20;
				if (cell != null && !spans) {
					AreaData format = i_formats[i_areas[r][c]];
					Font font = new Font(format.getFontName(), format.getFontStyle(), Math.round(format.getFontSize()));
					textWidth = (int) Math.ceil(font.getStringBounds(cell.getCellText(), i_frc).getWidth()) + 10;
				}
				i_columnWidths[c] = Math.max(i_columnWidths[c], textWidth);
			}
		}
	}

	/** The table's size in pixels (measured columns, 20 pixels a row). */
	public Dimension getTableSize() {
		if (i_columnWidths == null) {
			measureTable();
		}
		int width = 0;
		for (int w : i_columnWidths) {
			width += w;
		}
		return new Dimension(width, i_cells.length * ROW_HEIGHT);
	}

	/** The grid size in cells: width columns, height rows. */
	public Dimension getTableCellDimensions() {
		return new Dimension(i_cells.length == 0 ? 0 : i_cells[0].length, i_cells.length);
	}

	/** The column header's size in cells: data columns wide, two rows per column dimension high. */
	public Dimension getColumnHeaderCellDimensions() {
		return new Dimension(i_dataColumns, i_headerRows);
	}

	public CellData getCell(int row, int col) {
		return i_cells[row][col];
	}

	public int getCellAreaType(int row, int col) {
		return i_areas[row][col];
	}

	/** The cell's rectangle in grid units (x column, y row, width and height its spans), or null. */
	public Rectangle getCellRect(int row, int col) {
		if (!i_origins[row][col]) {
			return null;
		}
		CellData cell = i_cells[row][col];
		if (cell instanceof HeaderCellData) {
			return new Rectangle(col, row, ((HeaderCellData) cell).getColumnSpan(), ((HeaderCellData) cell).getRowSpan());
		}
		return new Rectangle(col, row, 1, 1);
	}

	public CellFormatter getCellFormatter() {
		return i_formatter;
	}

	public FootnoteHandler getFootnoteHandler() {
		return new FootnoteHandler(this);
	}

	public TableMeasurer getTableMeasurer() {
		return i_measurer;
	}

	public long getTableHandle() {
		return i_tableHandle;
	}

	/** The layer handle the heading roles are asked with; layers belong to the table here. */
	public long getLayerHandle() {
		return i_tableHandle;
	}

	/** The number of layers, 0 when the table has no layer dimension. */
	public int getLayerCount() {
		return i_layerCount;
	}

	public int getCurrentLayerIndex() {
		return i_currentLayer;
	}

	public void setCurrentLayerIndex(int index) {
		i_currentLayer = index;
		reloadTable();
	}

	public TableLayer getCurrentLayer() {
		return new TableLayer(i_layerCells);
	}

	/** Every layer's title: its layer cells' texts joined by spaces, e.g. "Year 2024". */
	public Vector<String> getAllLayerTitles() {
		Vector<String> titles = new Vector<String>();
		long heading = DisplayHeadings.LayerHeadingConstruct(i_tableHandle, true);
		CellData cell = new CellData();
		while (DisplayHeadings.LayerHeadingNextLayer(heading)) {
			StringBuilder title = new StringBuilder();
			for (long handle : DisplayHeadings.LayerHeadingGetLayerTitles(heading)) {
				CellText.fillInCellData(cell, i_tableHandle, handle, i_formatter);
				title.append(title.length() > 0 ? " " : "").append(cell.getCellText());
			}
			titles.add(title.toString());
		}
		DisplayHeadings.LayerHeadingDestroy(heading);
		return titles;
	}

	public boolean isTitleShowing() {
		return i_hasTitle;
	}

	public boolean isLayerLabelShowing() {
		return i_layerCount > 0;
	}

	/** Keeps the view's settings (the current layer) with the table, so they are serialized. */
	public void flushSettings() {
		PivotTable.SetCurrentLayer(i_tableHandle, i_currentLayer);
	}

	/** Takes the view's settings (the current layer) back from the table. */
	public void restoreSettings() {
		setCurrentLayerIndex(PivotTable.GetCurrentLayer(i_tableHandle));
	}

	/** Releases the pivot table behind this view. */
	public void destroy() {
		PivotTable.Destroy(i_tableHandle);
	}

	public AreaData getTitleFormat() {
		return i_formats[1];
	}

	public AreaData getCaptionFormat() {
		return i_formats[2];
	}

	public AreaData getFootnoteFormat() {
		return i_formats[3];
	}

	public AreaData getCornerFormat() {
		return i_formats[4];
	}

	public AreaData getColumnHeaderFormat() {
		return i_formats[5];
	}

	public AreaData getRowHeaderFormat() {
		return i_formats[6];
	}

	public AreaData getDataFormat() {
		return i_formats[7];
	}
}
