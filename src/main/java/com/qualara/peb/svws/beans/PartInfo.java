package com.qualara.peb.svws.beans;

/**
 * This class is the class for containing the information for a part.
 */
public class PartInfo {
    
	/**
	 * IDs and URI default to "" rather than null.
	 */
	private String i_id = "";
	private String i_targetId = "";
	/**
	 * Rendering type defaults to "HTML" until set.
	 */
	private String i_renderType = "HTML";
	private String i_uri = "";
	/**
	 * Markup tab hidden unless set to true.
	 */
	private boolean hasMarkup = false;
    
    
    
    //getters
	/**
	 * Check if we should show Markup tab
	 * @return boolean value indicates if markup tabs should be shown
	 */
    public boolean isHasMarkup() { return hasMarkup; }
    
    /**
    * Sets whether the Markup tab should be shown
    * @param hasMarkup <code>true</code> if markup tabs should be shown
    */
    public void setHasMarkup(boolean hasMarkup) {
        this.hasMarkup =  hasMarkup;
    }
    
    /**
     * Gets the part ID.
     * @return Part ID 
     */
    public String getId() { return i_id; }
    
    
    /**
     * Sets the part ID
     *
     * @param id Part ID
     */
    public void setId(String id) { i_id=id; }
    
    
    /**
     * Gets the target ID. 
     * @return Target ID 
     */
    public String getTargetId() { return i_targetId; }
    
    
    /**
     * Sets the target ID
     *
     * @param targetId Target ID
     */
    public void setTargetId(String targetId) { i_targetId=targetId; }
    
    
    /**
     * Gets the rendering type.
     * @return Rendering type (e.g. HTML )
     */
    public String getRenderType() { return i_renderType; }
  
    /**
     * Sets the rendering type
     *
     * @param renderType Rendering type (e.g. HTML)
     */
    public void setRenderType(String renderType) { i_renderType=renderType; }
  
  
    /**
     * Gets the path of part
     * @return Path of part
     */
    public String getUri() { return i_uri; }
  
   /**
    * Sets the URI of part
    *
    * @param uri URI of part 
    */
    public void setUri(String uri) { i_uri=uri; }
}
