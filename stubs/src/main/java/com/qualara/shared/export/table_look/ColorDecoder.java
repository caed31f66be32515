/*
 * Stand-in for the export library's colour decoder: an HTML colour string.
 */
package com.qualara.shared.export.table_look;

import java.awt.Color;

public class ColorDecoder {

	/** "#rrggbb", or "" for no colour (null or fully transparent). */
	public static String getColorValue(Color color) {
		if (color == null || color.getAlpha() == 0) {
			return "";
		}
		return String.format("#%06x", color.getRGB() & 0xFFFFFF);
	}
}
