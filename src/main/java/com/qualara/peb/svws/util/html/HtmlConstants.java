/*
 * Shared string fragments for building HTML by concatenation: tag delimiters, tag names,
 * ready-made opening and closing tags, attribute names, and pieces of inline script calls. Every
 * opening form starts with a newline and closing forms do not, so generated markup puts each
 * opening tag on a new line and leaves each closing tag on the line of its content. HtmlElement
 * builds its tags from TAG_OPEN, TAG_CLOSE and TAG_OPENCLOSING, and its subclasses take tag and
 * attribute names from here.
 */
package com.qualara.peb.svws.util.html;

/**
 *Constants used in HTML
 */
public final class HtmlConstants
{
    //
    // All predefined tag name used for generate tag
    //
    public static final String TAG_OPEN = "\n<";
    /**
     * Joined with a tag name and TAG_CLOSE this gives a closing tag such as "</TD>", with no
     * leading newline.
     */
    public static final String TAG_OPENCLOSING = "</";
    public static final String TAG_CLOSE = ">";
    /**
     * Ends an element that has no content, as in "<BR/>".
     */
    public static final String TAG_NOCONTENT_CLOSE = "/>";   //pre-defined tag
    public static final String TAGNAME_HTML = "HTML";
    public static final String TAGNAME_HEAD = "HEAD";
    public static final String TAGNAME_TITLE = "TITLE";
    public static final String TAGNAME_META = "META";
    public static final String TAGNAME_BODY = "BODY";
    public static final String TAGNAME_CENTER = "CENTER";
    public static final String TAGNAME_TABLE = "TABLE";
    public static final String TAGNAME_COLUMN = "TD";
    public static final String TAGNAME_ROW = "TR";
    public static final String TAGNAME_HEADER = "TH";
    public static final String TAGNAME_CAPTION = "CAPTION";
    public static final String TAGNAME_FONT = "FONT";
    public static final String TAGNAME_BOLD = "B";
    public static final String TAGNAME_ITALIC = "I";
    public static final String TAGNAME_UNDERLINE = "U";
    public static final String TAGNAME_BR = "BR";
    public static final String TAGNAME_IMG = "IMG";
    public static final String TAGNAME_SELECT = "SELECT";
    public static final String TAGNAME_OPTION = "OPTION";
    public static final String TAGNAME_SPAN = "SPAN";
    public static final String TAGNAME_SELECTED = "SELECTED";
    
    /**
     * Each ready-made opening tag equals TAG_OPEN + name + TAG_CLOSE, leading newline included,
     * and each closing tag equals TAG_OPENCLOSING + name + TAG_CLOSE.
     */
    public static final String TAG_HTML_OPEN = "\n<HTML>";
    public static final String TAG_HTML_CLOSE = "</HTML>";
    public static final String TAG_CENTER_OPEN = "\n<CENTER>";
    public static final String TAG_CENTER_CLOSE = "</CENTER>";
    public static final String TAG_BODY_OPEN = "\n<BODY>";
    public static final String TAG_BODY_CLOSE = "</BODY>";
    public static final String TAG_TR_OPEN = "\n<TR>";
    public static final String TAG_TR_CLOSE = "</TR>";
    public static final String TAG_TH_OPEN = "\n<TH>";
    public static final String TAG_TH_CLOSE = "</TH>";
    public static final String TAG_TD_OPEN = "\n<TD>";
    public static final String TAG_TD_CLOSE = "</TD>";
    /**
     * Only an opening form exists for BR, since that element takes no closing tag.
     */
    public static final String TAG_BR_OPEN = "\n<BR>";
    
    //
    // All of the predefined attribute name
    //
    public static final String ATTRIBUTE_BGCOLOR = "BGCOLOR";
    public static final String ATTRIBUTE_WIDTH = "WIDTH";
    public static final String ATTRIBUTE_BORDER = "BORDER";
    public static final String ATTRIBUTE_ALIGN = "ALIGN";
    /**
     * HtmlSimpleElement compares its computed alignment text against this value.
     */
    public static final String ATTRIBUTE_CHAR = "CHAR";
    public static final String ATTRIBUTE_STYLE = "STYLE";
    public static final String ATTRIBUTE_VALIGN = "VALIGN";
    public static final String ATTRIBUTE_COLOR = "COLOR";
    public static final String ATTRIBUTE_ROWSPAN = "ROWSPAN";
    public static final String ATTRIBUTE_COLSPAN = "COLSPAN";
    public static final String ATTRIBUTE_SRC = "SRC";
    public static final String ATTRIBUTE_CONTENT = "CONTENT";
    public static final String ATTRIBUTE_ONCHANGE = "onchange";
    /**
     * Carries a leading space, unlike ATTRIBUTE_ONCHANGE, so appending it directly after other
     * text also inserts the separator.
     */
    public static final String ATTRIBUTE_ONCLICK = " onclick";

    public static final String ATTRIBUTE_LAYER_CATEGORY = "CATEGORY";
    public static final String ATTRIBUTE_LAYER_VARIABLE = "VARIABLE";
    public static final String ATTRIBUTE_SET_LAYER_CALLBACK = "setLayers";
    public static final String ATTRIBUTE_ALT = "ALT";

    public static final String EMPTY_STRING = "";
    /**
     * HtmlElement.aciToString returns the same text for a null iterator.
     */
    public static final String SPACE = "&nbsp";
    public static final String ENTER = "\n";
    
    public static final String OPEN_PAREN = "(";
    public static final String SINGLE_QUOTE = "'";
    public static final String CLOSE_PAREN = ")";
    public static final String THIS = "this";
    public static final String NEW = "new";
    public static final String COMMA = ",";
    /**
     * Includes the opening double quote of the attribute value, so whoever appends it must also
     * write the closing quote.
     */
    public static final String ON_CLICK = " onclick=\"";
    public static final String MENU_INFO = "NviznFacetItemPivotMenuInfo";
    public static final String EVENT = "event";
    /**
     * Compile-time concatenation gives "new NviznFacetItemPivotMenuInfo(", a script constructor
     * call left open for its arguments and CLOSE_PAREN.
     */
    public static final String NEW_MENU_INFO = NEW + " " + MENU_INFO + OPEN_PAREN;
    /**
     * Likewise gives "new Array(".
     */
    public static final String NEW_ARRAY = NEW + " Array" + OPEN_PAREN;
}
