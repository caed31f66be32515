/*
 * Stand-in for the export library's exportable item: what an exporter asks of a text or table item.
 */
package com.qualara.shared.export.table_export.common;

import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

public interface ISpssExportable {

	enum ExportItemType {
		eText, eTable
	}

	/** A text font: family, size, bold, italic, underline, colour (RGB). */
	class TextStyle {
		private final String i_fontName;
		private final int i_fontSize;
		private final int i_style;
		private final int i_colorValue;

		public TextStyle(String fontName, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline, int colorValue) {
			i_fontName = fontName;
			i_fontSize = fontSize;
			i_style = (isBold ? 1 : 0) | (isItalic ? 2 : 0) | (isUnderline ? 4 : 0);
			i_colorValue = colorValue;
		}
	}

	ExportItemType getExportItemType();

	String getExportTextContents();

	RenderedImage getExportRenderedImage();

	int getExportAlignment();

	double getExportWidth();

	Object getExportSource();

	boolean isExportAllLayers();

	boolean isExportAllLayersOnSeparatePages();

	ArrayList<ArrayList<Rectangle2D>> getSelectedCells();

	String getProcedureName();

	String getDescription();

	boolean getPageBreak();
}
