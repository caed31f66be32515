/*
 * An HtmlElement with text content, rendered as opening tag, decorated content and closing tag.
 * Content comes from a plain string or from styled text converted by aciToString. For a table cell
 * it comes from the cell text, while the cell's area data and rectangle set ALIGN, VALIGN,
 * COLSPAN, ROWSPAN, BGCOLOR and STYLE and may add a FONT color decorator. Private helpers map
 * alignment codes to HTML values and fonts to CSS style strings, and isMultipart tells whether the
 * font or foreground color changes inside a piece of styled text.
 */
package com.qualara.peb.svws.util.html;

import com.qualara.bagpipe.factory.AreaData;
import com.qualara.bagpipe.factory.CellData;
import com.qualara.vis.specification.Length;
import com.qualara.vis.specification.UnitType;
import com.qualara.vis.util.NamedColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HtmlSimpleElement extends HtmlElement
{
	/**
	 * Defaults to empty, but the string constructors can set it to null; getDecoratedValue then
	 * turns a null that no decorator replaces into an empty string.
	 */
	private String content = HtmlConstants.EMPTY_STRING;
	/**
	 * The two attributes whose change within the text makes it multipart.
	 */
	private static final HashSet<AttributedCharacterIterator.Attribute> MULTI_PART_ATTRIBUTES = 
			new HashSet<AttributedCharacterIterator.Attribute>(Arrays.asList(TextAttribute.FONT,TextAttribute.FOREGROUND));
	
	 /*
		 * Create an HTMLSimpleElement with one or more decorators, which wrap
		 * the text content in an HTML tag using the tag name and attributes of this HtmlSimpleElement.
		 */
	public HtmlSimpleElement(final String tagName, final String content, final HtmlAttributes attributes,final List Decorators)
	{
	  super(tagName, attributes, Decorators);
	  this.content = content;
	}
	
	public HtmlSimpleElement(final String tagName)
	{
		// The casts pick the String constructor, since a bare null would also fit the
		// AttributedCharacterIterator overload.
		this (tagName,(String)null,(HtmlAttributes)null,(List)null);
	}
	
	public HtmlSimpleElement(final String tagName, final AttributedCharacterIterator content, final HtmlAttributes attributes,
																								final List Decorators) {
		// aciToString escapes the text and adds SUP, SUB, U and BR tags before it becomes content;
		// a null iterator gives "&nbsp".
		this(tagName,aciToString(content),attributes,Decorators);
	}
	
	public static boolean isMultipart(final AttributedCharacterIterator aci) {
		if (aci == null) {
			return false;
		}
		aci.first();
		// getRunLimit with a set ends the run where FONT or FOREGROUND takes a new value; if that
		// point comes before the end index, the text has more than one styling.
		return aci.getRunLimit(MULTI_PART_ATTRIBUTES) < aci.getEndIndex(); 
	}
	
	/**
	 * Create an HtmlSimpleElement suitable for a table cell presentation based on the CellData and AreaData
	 * of the cell.
	 */
	public HtmlSimpleElement(final String tagName, final String cellText, final CellData cellData, final AreaData areaData, final Rectangle rect)
	{
		// areaData and rect are read without null checks and must be non-null; cellData may be
		// null, and a null cellText leaves the content empty.
		super(tagName,null,null);

		if (cellText != null) {
			content = cellText;
		}

		final String alignString = getAlignString(areaData.getHorizontalAlignment(), cellData);
		addAttribute(HtmlConstants.ATTRIBUTE_ALIGN, alignString);
		if (HtmlConstants.ATTRIBUTE_CHAR.equals(alignString)) {
			//We have one of the align types set to "character".  Set that particular align to the specified character
								addAttribute(HtmlConstants.ATTRIBUTE_ALIGN, "."); 
		}
		addAttribute(HtmlConstants.ATTRIBUTE_VALIGN, getValignString(areaData.getVerticalAlignment()));
		
		// Width and height are truncated to ints; 1 is the default span and writes nothing, while
		// a width of 3 writes COLSPAN "3".
		int width = (int)rect.getWidth();
		if (width != 1) 
		{
		   addAttribute(HtmlConstants.ATTRIBUTE_COLSPAN, Integer.toString(width));
		}
		
		int height = (int)rect.getHeight();
		if (height != 1) 
		{
		  addAttribute(HtmlConstants.ATTRIBUTE_ROWSPAN, Integer.toString(height));
		}
		
		final Color bgColor = areaData.getBkndColor();
		if (bgColor != null && bgColor.getAlpha() !=0) //don't write any bgcolor tag if color is transparent
		{
		   addAttribute(HtmlConstants.ATTRIBUTE_BGCOLOR, NamedColor.getHexName(bgColor));
		}
		
		final Color textColor = areaData.getTextColor();
		// isBlack ignores alpha, so any color with zero red, green and blue adds no decorator; any
		// other color wraps the content in a FONT tag with a COLOR attribute.
		if (textColor != null && !isBlack(textColor)) { //black is the default color for text
			HtmlElementDecorator fontDecorator = makeFontColorDecorator(textColor);
			addDecorator(fontDecorator);
		}

		// Always writes a STYLE attribute for the cell's font, because areaData is non-null here.
		setStyleForFont(areaData);
	}

	/**
	 * Create a FONT decorator that applies the given text color.
	 * @param textColor
	 * @return the font decorator
	 */
	private HtmlElementDecorator makeFontColorDecorator(final Color textColor) {
		final HtmlElementDecorator fontDecorator = new HtmlElementDecorator(HtmlConstants.TAGNAME_FONT,null,null);
		fontDecorator.addAttribute(HtmlConstants.ATTRIBUTE_COLOR, NamedColor.getHexName(textColor));
		return fontDecorator;
	}
	
	private String handleMultipartText(final AttributedCharacterIterator aciIterator) 
	{
		StringBuilder allBuilder = new StringBuilder();
		
		int begin = 0;
		int runEnd = 0;
		aciIterator.first();
		
		int end = aciIterator.getEndIndex();
		do {
			begin = aciIterator.getRunStart();
			runEnd = aciIterator.getRunLimit();
			StringBuilder builder = new StringBuilder(aciIterator.setIndex(begin));
			Map<AttributedCharacterIterator.Attribute,Object> attributes = aciIterator.getAttributes();

			builder.append(aciIterator.setIndex(begin));
			for(int i = begin;i < runEnd-1;i++) {
				builder.append(aciIterator.next());
			}
	
			addFormattedString(allBuilder, attributes, builder.toString());
			aciIterator.next();
			
		} while (end > runEnd);
			
		return allBuilder.toString();
	}
	
	private void addFormattedString(final StringBuilder builder, final Map<AttributedCharacterIterator.Attribute,Object> attributes, final String value) 
	{
		HtmlSimpleElement simpleElement = null;
		if (attributes.containsKey(TextAttribute.UNDERLINE) || attributes.containsKey(TextAttribute.SUPERSCRIPT) || attributes.containsKey(TextAttribute.STRIKETHROUGH)) 
		{
			Map<AttributedCharacterIterator.Attribute,Object> myMap = new HashMap<AttributedCharacterIterator.Attribute,Object>();
			addParameterIfPresent(attributes,myMap,TextAttribute.UNDERLINE);
			addParameterIfPresent(attributes,myMap,TextAttribute.SUPERSCRIPT);
			addParameterIfPresent(attributes,myMap,TextAttribute.STRIKETHROUGH);

			simpleElement = new HtmlSimpleElement(HtmlConstants.TAGNAME_SPAN,new AttributedString(value,myMap).getIterator(),null,null);
		}
		else
		{
			simpleElement = new HtmlSimpleElement(HtmlConstants.TAGNAME_SPAN,value,null,(List)null);
		}
		
		Font font = (Font)attributes.get(TextAttribute.FONT);
		Color color = (Color)attributes.get(TextAttribute.FOREGROUND);
		if (color != null) {
			simpleElement.addDecorator(makeFontColorDecorator(color));
		}
		if (font != null) {
			simpleElement.addAttribute(HtmlConstants.ATTRIBUTE_STYLE, getFontStyleString(font));
		}
	
		builder.append(simpleElement.createHtmlString());
	}
	
	private void addParameterIfPresent(final Map<AttributedCharacterIterator.Attribute,Object> attributes, final Map<AttributedCharacterIterator.Attribute,Object> myMap, final TextAttribute attribute) {
		if (attributes.containsKey(attribute)) {
			myMap.put(attribute, attributes.get(attribute));
		}
	}
	
	/**
	 * Record the font specification in a form suitable for inclusion as a style string in the "style" field of an HTML element.
	 * @param areaData
	 */
	private void setStyleForFont(final AreaData areaData) {
		if (areaData != null) {
			   String value = getFontStyleString(areaData);
			   
			   attributes.put(HtmlConstants.ATTRIBUTE_STYLE, value);
		}
	}

	/**
	 * @param areaData
	 * @return the CSS font style string for the area's font
	 */
	private String getFontStyleString(final AreaData areaData) {
		final StringBuilder buffer = new StringBuilder();
		// Defaults: family sans-serif when there is no font name, and size 12 when the size is not
		// positive.
		String fontFamily = "sans-serif";
		if (areaData != null && areaData.getFontName() != null) {
			fontFamily = areaData.getFontName();
		}
		// Example: with no font name, bold style and size 0 the text is "font-family: sans-serif;
		// font-weight: bold;font-size: " followed by the converted value of 12 px and "pt".
		buffer.append("font-family: " + fontFamily + "; ");
		// Bit tests on the style value, so Font.BOLD and Font.ITALIC can both be set and give both
		// declarations.
		if ((areaData.getFontStyle() & Font.BOLD) != 0) { 
			  buffer.append("font-weight: bold;");
		}
		if ((areaData.getFontStyle() & Font.ITALIC) != 0) { 
			 buffer.append("font-style:italic;");
		}
		float fontsize = 12;
		if (areaData != null && areaData.getFontSize() > 0) {
			fontsize = areaData.getFontSize();
		}
		// The size is taken as pixels and converted to points through Length; Double.toString
		// writes the result, so whole values still print with ".0".
		final double specSizeInPts = (new Length(fontsize, UnitType.PX)).getValueInUnits(UnitType.PT, 1000F);
		buffer.append("font-size: " + Double.toString(specSizeInPts) + "pt");
		return buffer.toString();
	}
	
	private String getFontStyleString(final Font font) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("font-family: " + getFontFamily(font) + "; ");
		if (font.isBold()) { 
			  buffer.append("font-weight: bold;");
		}
		if (font.isItalic()) { 
			 buffer.append("font-style:italic;");
		}
		final double specSizeInPts = (new Length(font.getSize2D(), UnitType.PX)).getValueInUnits(UnitType.PT, 1000F);
		buffer.append("font-size: " + Double.toString(specSizeInPts) + "pt");
		return buffer.toString();
	}
	
	private String getFontFamily(final Font font) {
		final String s = font.getFamily();
	    // Java logical families map to CSS generic families; any other family is quoted and gets a
	    // fallback, so a family named Book becomes "'Book', sans-serif".
	    if (s.equals("SansSerif")) {
	       return "sans-serif";
	    }
	    if (s.equals("Serif")) {
	       return "serif";
	    }
	    if (s.equals("Monospaced")){
	       return "monospace";
	    }
	    return new StringBuilder().append('\'').append(s).append('\'').append(", sans-serif").toString();
	}
	
	private boolean isBlack(final Color color) {
		// Alpha is not checked, so transparent black also counts as black.
		return (color.getRed() == 0 && color.getBlue() == 0 && color.getGreen() == 0);
	}
	
	private String getAlignString(final int align, final CellData cellData) {
		String ret = HtmlConstants.EMPTY_STRING;
		switch (align) {
		case 0: 
			ret = "CENTER";
			break;
		case 1:
		case 4:
			ret = "RIGHT";
			break;
		case 2:
		case 3:
			ret = "LEFT";
			break;
		default:
			// Any other code falls back on the cell type: RIGHT when cellData reports numeric,
			// LEFT when cellData is null or isNumeric is false or null, because
			// Boolean.TRUE.equals is null-safe.
			if (cellData != null && Boolean.TRUE.equals(cellData.isNumeric())) {
				ret = "RIGHT";
			} else {
				ret = "LEFT";
			}
		    break;
		}
		return ret;
	}
	
	private String getValignString(final int align) 
	{
		String ret = HtmlConstants.EMPTY_STRING;
		// Code 0 and any unlisted code both give CENTER, so no code produces an empty VALIGN.
		switch (align) {
		case 0: 
			ret = "CENTER";
		    break;
		case 1:
		case 4:
			ret = "TOP";
			break;
		case 2:
		case 3:
		    ret = "BOTTOM";
		    break;
		default:
			ret = "CENTER";
			break;
		}
		return ret;
		
	}
	
	public String createHtmlString()
	{
		StringBuilder buffer = new StringBuilder();
		// Example: tag TD with no attributes, content "5" and one FONT color decorator gives a
		// newline, "<TD>", a newline, the FONT opening tag, then "5</FONT></TD>".
		buffer.append(createOpenTagString());
		buffer.append(getDecoratedValue(content));
		buffer.append(createCloseTagString());
		return buffer.toString();
	}

	/**
	 * Get the decorated value -- the simple element decorated with the tag as specified by this HtmlSimpleElement.
	 * This value can be used to create a String, but offers more flexibility/greater density than the HTML
	 * string representation.
	 * 
	 * @return decorated value
	 */
	public String getDecoratedValue() {
	
		// Applies only the decorators to the content and leaves out this element's own opening and
		// closing tags, unlike createHtmlString.
		return getDecoratedValue(content);
	}

}
