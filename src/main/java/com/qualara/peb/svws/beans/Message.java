package com.qualara.peb.svws.beans;

/**
 * This class is the class where the information for a message will be stored.
 */
public class Message {
    
	/**
	 * Text fields default to "", so the getters return "" rather than null until set.
	 */
	private String i_message = "";
	private String i_details = "";
    private String i_id = "";
    /**
     * Not framed but a fragment by default.
     */
    private boolean i_isFramed = false;
    private boolean i_isFragment = true;


    //getters
    /**
     * Gets the message to show
     * @return message to show
     */
    public String getMessage() { return i_message; }
    
    
    /**
     * Sets the message
     *
     * @param message Message for the object
     */
    public void setMessage(String message) { i_message=message; }
    
    
    /**
     * Gets the details if there is any. 
     * @return Details of the exception 
     */
    public String getDetails() { return i_details; }
    
    
    /**
     * Sets the details of the exception
     *
     * @param details Details of the exception
     */
    public void setDetails(String details) { i_details=details; }
  
   /**
    *  Gets the id 
    * @return ID
    */
    public String getId() { return i_id; }
       
    /**
     * Sets the id
     *
     * @param id ID for the exception
     */
    public void setId(String id) { i_id=id; }
    
    /**
    * Gets the isFramed
    * @return true if it's framed
    */
    public boolean getIsFramed() {return i_isFramed;}
    
    /**
    * Sets the is framed
    * @param isFramed
    */
    public void setIsFramed(boolean isFramed) { i_isFramed = isFramed; }
    
    
    /** Gets the isFragment
	 * @return  isFragment
	 */
	public boolean getIsFragment() { return i_isFragment; }
	
	/**
     * Sets the isFragment
     *
	 * @param  isFragmented
	 */
	public void setIsFragment(boolean isFragmented) { i_isFragment = isFragmented; }
    
}
