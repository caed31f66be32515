package com.qualara.peb.svws.util.html;

/**
 * Defines a decorator interface for HTML elements.  Decorators are used to provide
 * additional formatting before using an HTML element to generate string content
 * using the HtmlSimpleElement.createHtmlString() method.
 */
public interface HtmlDecorator {
	/**
	 * Decorates the specified value for inclusion in HTML content.
	 * 
	 * @param value the value to decorate
	 * 
	 * @return the decorated value, using the input value, if necessary
	 */
	public String decorate(Object value);
}
