/*
 * Base for HTML builders: an element holds a tag name, an attribute map and an ordered list of
 * decorators. Opening and closing tag strings are built from the tag name and attributes.
 * getDecoratedValue runs a value through the decorators in list order, and each decorator wraps
 * the previous result. Subclasses combine these to render an opening tag, decorated content and a
 * closing tag, and the static aciToString turns styled text into escaped HTML for use as content.
 */
package com.qualara.peb.svws.util.html;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;

public class HtmlElement
{
    protected String tagName;
    protected HtmlAttributes attributes = new HtmlAttributes();
    /**
     * Order matters: the first decorator wraps the raw value and each later one wraps that output,
     * so the last decorator is outermost.
     */
    private List<HtmlDecorator> decorators = new ArrayList<HtmlDecorator>();
   
    public HtmlElement(String tagName)
    {
    	this(tagName,null,null);
    }
    
    /**
     * 
     * @param tagName
     * @param attributes, if attributes == null, then the element object has no attributes
     * @param decorators, if decorators == null, then the element object has no decorators
     */
    public HtmlElement(String tagName, HtmlAttributes attributes,List<HtmlDecorator> decorators)
    {
    	this.tagName = tagName;
    	if ( attributes!= null) 
    	   this.attributes.putAll(attributes);
    	if (decorators != null)
    	{
    		// Decorator references are copied into this element's own list, so later edits to the
    		// caller's list do not change this element.
    		this.decorators.addAll(decorators);
    	}
    }
    
    public void addAttribute(String name, String value)
    {
    	attributes.put(name, value);
    }
    
    public String getAttribute(String name)
    {
    	return attributes.get(name);
    }
    
    public void setAttributes(HtmlAttributes attributes)
    {
       if ( attributes!= null) 
         this.attributes.putAll(attributes);
    }
    
    public void removeAttributes() {
    	if ( attributes!= null) 
            attributes.clear();
    }

    public void addDecorator(HtmlDecorator decorator)
    {
    	decorators.add(decorator);
    }

    public void setDecorators(List<HtmlDecorator> decorators)
    {
       if (decorators != null)
        {
    	  // Appends to the existing decorators instead of replacing them; call removeDecorators
    	  // first to get a replacement.
    	  this.decorators.addAll(decorators);
        }
    }

    public List getDecorators()
    {
    	// Returns the live list, so changes made through it alter how this element decorates
    	// content.
    	return decorators;
    }
    
    public void removeDecorators()
    {
    	if (decorators != null)
    	{
    		decorators.clear();
    	}
    }
    
    public String createOpenTagString()
    {
        // With no attributes the result for tag TD is a newline followed by "<TD>".
        if (attributes.size() == 0)
            return HtmlConstants.TAG_OPEN + tagName+HtmlConstants.TAG_CLOSE;
        else{
            StringBuilder buffer = new StringBuilder();
            buffer.append(HtmlConstants.TAG_OPEN).append(tagName);
            if (attributes != null) {
                // The attributes' text is appended right after the tag name; no separator is added
                // here.
                buffer.append(attributes.toString());
            }
            buffer.append(HtmlConstants.TAG_CLOSE);
            
            return buffer.toString();
        }
    }


    public String createCloseTagString()
    {
    	return HtmlConstants.TAG_OPENCLOSING + tagName + HtmlConstants.TAG_CLOSE;
    }
    
    protected String getDecoratedValue(Object value)
    {
        Object retValue = value;
    	// Example: with decorators [A, B] and value "5", A.decorate("5") runs first and B wraps
    	// its result, so B's tag ends up outermost.
    	for (HtmlDecorator decorator : decorators)
    	{
    		retValue = decorator.decorate(retValue);
    	}
    	// A null value with no decorators, or a last decorator that returns null, gives an empty
    	// string instead of "null".
    	if (retValue == null)
    	{
    		return HtmlConstants.EMPTY_STRING;
    	}
    	else
    	{
    		return retValue.toString();
    	}
    }
    
    /**
     * Converts styled text to HTML one attribute run at a time. It escapes & < > and " and turns
     * newlines into <BR>. A null iterator gives "&nbsp", and an empty one gives an empty string.
     */
    protected static String aciToString(final AttributedCharacterIterator aci) {
        if (aci == null)
            return "&nbsp";
        final StringBuilder b = new StringBuilder();

        // Puts the iterator at its begin index; each pass of the outer loop then handles one
        // attribute run.
        aci.first();

        while (aci.getIndex() < aci.getEndIndex()) {

            final Integer superScriptValue = (Integer) aci.getAttribute(TextAttribute.SUPERSCRIPT);
            Font font = (Font) aci.getAttribute(TextAttribute.FONT);
            // Underline counts whether it is set inside the run's Font or directly on the
            // characters; && binds tighter than ||, so a null font falls through to the second
            // test.
            boolean underline = font != null && font.getAttributes().containsKey(TextAttribute.UNDERLINE)
                                                        || aci.getAttributes().containsKey(TextAttribute.UNDERLINE);
            // SUP or SUB opens outside U and closes after it, so the tags nest properly around the
            // run.
            if (TextAttribute.SUPERSCRIPT_SUPER.equals(superScriptValue)) {
                b.append("<SUP>");
            } else if (TextAttribute.SUPERSCRIPT_SUB.equals(superScriptValue)) {
                b.append("<SUB>");
            }

            if (underline) {
                b.append("<U>");
            }
            // End of the run of characters that share identical attributes; the inner loop escapes
            // each of them, so a plain run "a<b" gives "a&lt;b".
            final int runEnd = aci.getRunLimit();
            while (aci.getIndex() < runEnd) {
                final char c = aci.current();
                if (c == '&') {
                    b.append("&amp;");
                } else if (c == '>') {
                    b.append("&gt;");
                } else if (c == '<') {
                    b.append("&lt;");
                } else if (c == '"') {
                    b.append("&quot;");
                } else if (c == '\n') {
                    b.append("<BR>");
                } else {
                    b.append(c);
                }
                // Stops on the last character, where next() returns DONE and leaves the index at
                // the end.
                if (aci.next() == CharacterIterator.DONE) {
                    break;
                }
            }

            if (underline) {
                b.append("</U>");
            }
            if (TextAttribute.SUPERSCRIPT_SUB.equals(superScriptValue)) {
                b.append("</SUB>");
            } else if (TextAttribute.SUPERSCRIPT_SUPER.equals(superScriptValue)) {
                b.append("</SUP>");
            }
            // After the final run the loop stops; otherwise the index now sits at runEnd and the
            // next pass reads the attributes of the following run.
            if (runEnd == aci.getEndIndex()) {
                break;
            }
        }

        return b.toString();
    }
}
