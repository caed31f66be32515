package com.qualara.peb.svws.beans;

import java.util.Vector;

/**
 * This class is the class where the information for interactive table will be stored.
 */
public class InteractiveTable {
	private String i_output;
    private PartInfo i_partInfo;
    /**
     * Defaults to true, so the table is treated as a fragment unless this is set to false.
     */
    private boolean i_isFragment=true;
    private String i_viewUrl;
    /**
     * Defaults to "" while the view URL defaults to null, so only this URL is safe to use without
     * a null check.
     */
    private String i_viewMgmtUrl="";
    /**
     * Null until setViews is called; setViews keeps the given Vector itself, so later changes to
     * it show through.
     */
    private Vector<View> i_popup;
    /**
     * Null until a view name is set.
     */
    private String  i_viewName = null;
    /**
     * All three controls default to shown and must be switched off explicitly.
     */
    private boolean i_allowPivoting = true;
    private boolean i_allowPrinterFriendly = true;
    private boolean i_allowDownload = true;

    /**
     * Gets the flag of allowPivoting. If true, the pivot tool bar is
     * displayed, otherwise, the pivot tool bar is not displayed.
     * @return <code>true</code> if the pivot tool bar is dispplayed, otherwise 
     * it is not displayed
     */
    public boolean isAllowPivoting() { return i_allowPivoting; }
    
     /**
     * Sets the flag for allowPivoting. If true, the pivot tool bar is 
     * displayed, otherwise, the pivot tool bar is not displayed
     *
     * @param pivoting Flag for status of pivot tool bar
     */
    public void setAllowPivoting(boolean pivoting) { i_allowPivoting=pivoting; }
    
    /**
     * Gets the flag of allowPrinterFriendly. If true, the printer friendly button is
     * displayed, otherwise, the printer friendly button is not displayed.
     * @return <code>true</code> if the printer friendly button is dispplayed, 
     * otherwise it is not displayed
     */
    public boolean isAllowPrinterFriendly() { return i_allowPrinterFriendly; }
    
     /**
     * Sets the flag for allowPrinterFriendly. If true, the printer friendly 
     * button is displayed, otherwise, the printer friendly button is not 
     * displayed
     *
     * @param printerFriendly Flag for status of printer friendly button
     */
    public void setAllowPrinterFriendly(boolean printerFriendly) { i_allowPrinterFriendly = printerFriendly; }
        
    
   /**
    * Gets the flag of allowDownload. If true, the download button is
    * displayed, otherwise, the download button is not displayed.
    * @return <code>true</code> if the download button is displayed, otherwise 
    * it is not displayed.
    */
    public boolean isAllowDownload() { return i_allowDownload; }
    
     /**
     * Sets the flag for allowDownload. If true, the download button is 
     * displayed, otherwise, the download button is not displayed.
     *
     * @param download Flag for status of download button
     */
    public void setAllowDownload(boolean download) { i_allowDownload = download; }        
    
    
    
    
	/**
	 * Sets the output
	 * @param output Output content
	 */
	public void setOutput( String output){ i_output = output; }
	
	/**
     * Gets the output content.
     * @return Output content
     */
	public String getOutput() { return i_output; }
	
    
    /**
     * Gets the instance of part information
     * @return Part information
     */
    public PartInfo getPartInfo() { return i_partInfo; }
    
    /**
     * Sets the part information
     *
     * @param partInfo Part information
     */
    public void setPartInfo( PartInfo partInfo ) { i_partInfo = partInfo; }
    
    /**
    * Gets the isFragment for the pivot table
    * @return IsFragment for pivottable
    */
    public boolean getIsFragment() { return i_isFragment; }
    
    /**
    * Sets the isFragment for the pivottable
    *
    * @param isFragment IsFragment for the pivottable
    */
    public void setIsFragment(boolean isFragment) { i_isFragment = isFragment; }
    
    /**
     * Gets the view URL associated with the pivot table
     * @return View URL for the pivot table 
     */
    public String getViewUrl() { return i_viewUrl; }

    /**
     * Sets the view URL for the pivot table
     *
     * @param viewUrl View URL for the pivot table
     */
    public void setViewUrl(String viewUrl) { i_viewUrl=viewUrl; }
    
    /**
     * Gets the view management URL
     * @return View management URL
     */
    public String getViewMgmtUrl() { return i_viewMgmtUrl; }

    /**
     * Sets the view management URL 
     *
     * @param mgmtUrl String for view mananagement URL
     */
    public void setViewMgmtUrl(String mgmtUrl) { i_viewMgmtUrl=mgmtUrl; }
    
    /**
     * Sets the view related information
     *
     * @param view View related information
     */
    public void setViews( Vector<View> view ) { i_popup = view ; }
    
    /**
     * Gets the view related information
     * @return View related information
     */
    public Vector<View> getViews() { return i_popup; }  
    
    
    /**
     * Gets the selected view name
     * @return Name of selected view
     */
    public String getViewName() { return i_viewName; }  
    
    /**
     * Sets the selected view name
     *
     * @param viewName Name of selected view
     */
    public void setViewName( String viewName ) { i_viewName = viewName; } 

}
