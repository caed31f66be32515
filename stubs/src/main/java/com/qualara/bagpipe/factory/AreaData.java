/*
 * Stand-in for the pivot table engine's area format: the font, colours and alignment of one table
 * area (title, caption, footnote, corner, column header, row header, data, layer), read from an
 * <area> element of the table look; attributes it leaves out keep the defaults below.
 */
package com.qualara.bagpipe.factory;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;

public class AreaData {

	private String i_fontName = "SansSerif";
	private float i_fontSize = 12;
	private int i_fontStyle = Font.PLAIN;
	private Color i_textColor = Color.BLACK;
	private Color i_bkndColor = Color.WHITE;
	private Color i_altBkndColor = new Color(0xF0F0F0);
	private boolean i_alternate;
	/** 0 centre, 1 right, 2 left, -1 by content (numbers right) */
	private int i_hAlign = -1;
	/** 0 centre, 1 top, 2 bottom */
	private int i_vAlign = 0;

	AreaData(int areaType, Element area) {
		if (areaType == 1) {
			i_fontStyle = Font.BOLD;
			i_fontSize = 14;
			i_hAlign = 0;
		} else if (areaType == 2 || areaType == 3 || areaType == 6 || areaType == 8) {
			i_hAlign = 2;
			i_vAlign = areaType == 6 ? 1 : 0;
		} else if (areaType == 4 || areaType == 5) {
			i_hAlign = 0;
			i_vAlign = 2;
		}
		if (area == null) {
			return;
		}
		i_fontName = attribute(area, "font", i_fontName);
		i_fontSize = Float.parseFloat(attribute(area, "size", Float.toString(i_fontSize)));
		String style = attribute(area, "style", "");
		if (style.length() > 0) {
			i_fontStyle = (style.contains("bold") ? Font.BOLD : 0) | (style.contains("italic") ? Font.ITALIC : 0);
		}
		i_textColor = Color.decode(attribute(area, "color", "#000000"));
		i_bkndColor = Color.decode(attribute(area, "background", "#FFFFFF"));
		i_altBkndColor = Color.decode(attribute(area, "altBackground", "#F0F0F0"));
		i_alternate = Boolean.parseBoolean(attribute(area, "alternate", "false"));
		i_hAlign = Integer.parseInt(attribute(area, "hAlign", Integer.toString(i_hAlign)));
		i_vAlign = Integer.parseInt(attribute(area, "vAlign", Integer.toString(i_vAlign)));
	}

	private static String attribute(Element e, String name, String fallback) {
		return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
	}

	public String getFontName() {
		return i_fontName;
	}

	/** The font size in pixels. */
	public float getFontSize() {
		return i_fontSize;
	}

	/** java.awt.Font style bits. */
	public int getFontStyle() {
		return i_fontStyle;
	}

	public Color getTextColor() {
		return i_textColor;
	}

	public Color getBkndColor() {
		return i_bkndColor;
	}

	public Color getAltBkndColor() {
		return i_altBkndColor;
	}

	public boolean isUseAlternatingRowColors() {
		return i_alternate;
	}

	public int getHorizontalAlignment() {
		return i_hAlign;
	}

	public int getVerticalAlignment() {
		return i_vAlign;
	}
}
