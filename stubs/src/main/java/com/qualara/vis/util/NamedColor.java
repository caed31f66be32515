/*
 * Stand-in for the visualization engine's colour names: an HTML colour string.
 */
package com.qualara.vis.util;

import java.awt.Color;

public class NamedColor {

	/** "#rrggbb" */
	public static String getHexName(Color color) {
		return String.format("#%06x", color.getRGB() & 0xFFFFFF);
	}
}
