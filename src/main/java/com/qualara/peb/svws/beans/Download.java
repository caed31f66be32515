package com.qualara.peb.svws.beans;

import java.io.OutputStream;

/**
 * This class is the class where the information for "download" will be stored.
 */
public class Download {
    
	private OutputStream i_outStream;
	private String i_title;

    /**
     * Gets the content output stream.
     * @return Output stream.
     */
    public OutputStream getOutput() { return i_outStream; }
    
    /**
     * Keeps the given stream as is; this bean neither opens nor closes it.
     */
    public void setOutput( OutputStream outStream){ i_outStream = outStream; }
	
	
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
