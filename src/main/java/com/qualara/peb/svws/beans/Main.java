package com.qualara.peb.svws.beans;

/**
 * This is the data bean class for the main page.
 */
public class Main {
    
    /**
     * Empty arrays by default, so the getters return null only if a setter was given null.
     */
    private OutlineItem[] i_outlineItems =  new OutlineItem[0];
    private PartInfo[] i_partsInfo = new PartInfo[0];
    /**
     * Both URLs default to "" rather than null.
     */
    private String i_viewUrl = "";
    private String i_viewMgmtUrl = "";
    /**
     * Outline, log and download default to shown; notes default to hidden.
     */
    private boolean i_showOutline = true;
    private boolean i_showLog = true;
    private boolean i_showNotes = false;
    private boolean i_allowDownload = true;
    
    /**
    * Gets the flag of log. If true, the button of log will be displayed, 
    * otherwise, the log button will not be displayed.
    * @return <code>true</code> if the log button will be displayed, otherwise 
    * <code>false</code> it will not be displayed
    */
    public boolean isShowLog() { return i_showLog; }
    
     /**
     * Sets the flag for log. If true, the button of log will be displayed, 
     * otherwise, the button of log will not be displayed
     *
     * @param showLog
     */
    public void setShowLog(boolean showLog) { i_showLog = showLog; }
    
    /**
    * Gets the flag of note. If true, the button of note will be displayed, 
    * otherwise, the button of note will not be displayed.
    * @return <code>true</code> if the button of note will be displayed, 
    * otherwise <code>false</code> it won't be displayed
    */
    public boolean isShowNotes() { return i_showNotes; }
    
     /**
     * Sets the flag for note. If true, the button of note will be displayed, 
     * otherwise, the button of note will not be displayed
     *
     * @param showNotes
     */
    public void setShowNotes(boolean showNotes) { i_showNotes = showNotes; }
    
   /**
    * Gets the flag of outline. If true, the outline will be displayed, 
    * otherwise, the outline will not be displayed.
    * @return <code>true</code> if the outline will be displayed, otherwise 
    * <code>false</code> it will not be displayed
    */
    public boolean isShowOutline() { return i_showOutline; }
    
     /**
     * Sets the flag for outline. If true, the outline will be displayed, 
     * otherwise, the outline will not be displayed
     *
     * @param showOutline
     */
    public void setShowOutline(boolean showOutline) { i_showOutline = showOutline; }
    
   /**
    * Gets the flag of download. If true, the download button will be displayed, 
    * otherwise, the download button will not be displayed.
    * @return <code>true</code> if the download button will be displayed, 
    * otherwise <code>false</code> it won't be displayed
    */
    public boolean isAllowDownload() { return i_allowDownload; }
    
     /**
     * Sets the flag for download. If true, the download button will be displayed, 
     * otherwise, the download button will not be displayed
     *
     * @param allowDownload
     */
    public void setAllowDownload(boolean allowDownload) { i_allowDownload = allowDownload; }
    
    
    /**
    * Gets the part information
    * @return PartsInfo which includes the part information
    */
    public PartInfo[] getPartsInfo() { return i_partsInfo; }
    
     /**
     * Sets the part information
     *
     * @param partsInfo 
     */
    public void setPartsInfo(PartInfo[] partsInfo) { i_partsInfo = partsInfo; }
    
     /**
     * Gets the URL view
     */
    public String getViewUrl() { return i_viewUrl; }

    /**
     * Sets the URL view
     *
     * @param viewUrl
     */
    public void setViewUrl(String viewUrl) { i_viewUrl=viewUrl; }
    
    /**
    * Gets the outline items
    * @return Outline items
    */
    public OutlineItem[] getOutlineItems() { return i_outlineItems; }

    /**
     * Sets the outline items
     *
     * @param outlineItems 
     */
    public void setOutlineItems( OutlineItem[] outlineItems) { i_outlineItems=outlineItems; }
    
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
    
}
