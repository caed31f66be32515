package com.qualara.peb.svws.util.html;

import java.util.List;

/**
 * Defines decorator support for HtmlElement objects.  HtmlElementDecorator objects wrap
 * content using a tag and specified attributes so that they conform to HTML syntax.
 */
public class HtmlElementDecorator extends HtmlElement implements HtmlDecorator {
	
	/**
	 * Creates an HtmlElementDecorator with the specified tag name and attributes
	 * 
	 * @param tagName the tag name of the element
	 * @param attributes the attributes to add to the tag
	 * @param Decorators the decorators for the element
	 */
	public HtmlElementDecorator(String tagName, HtmlAttributes attributes, List Decorators) {
		super(tagName, attributes, Decorators);
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.peb.svws.util.html.HtmlDecorator#decorate(java.lang.Object)
	 */
	public String decorate(Object value) {
		String valueStr;
		if (value == null) {
			valueStr = HtmlConstants.EMPTY_STRING;
		} else {
			valueStr = value.toString();
		}

		// This uses the element's own tags only, not its decorators. A null value gives an empty
		// element, e.g. "\n<FONT></FONT>".
		return this.createOpenTagString() + valueStr + this.createCloseTagString();
	}
}
