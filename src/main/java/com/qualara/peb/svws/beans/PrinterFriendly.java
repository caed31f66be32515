package com.qualara.peb.svws.beans;

/**
 * This class is the class where the information for "printer friendly version" will be stored.
 * The output variable represents the innerText of the "Full Screen" iframe.
 */
public class PrinterFriendly {
    
	private String i_output;
	private String i_title;
    
	
    /**
     * Gets the content innerText
     * @return output innerText. This innerText represents the innerText of the "Full Screen" iframe.
     */
    public String getOutput() { return i_output; }
    
    /**
     * Sets the text shown as the innerText of the "Full Screen" iframe.
     */
    public void setOutput( String output ) { i_output = output; }
	
	
    /**
     * Gets the title of the pivot table
     * @return Title of pivot table.
     */
    public String getTitle() { return i_title; }
   
    /**
     * Sets the title for the pivot table
     *
     * @param title Title for the pivot table
     */
    public void setTitle(String title) { i_title=title; }
   
}
