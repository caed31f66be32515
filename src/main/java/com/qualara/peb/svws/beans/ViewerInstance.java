package com.qualara.peb.svws.beans;

import com.qualara.peb.svws.IConstants;
import com.qualara.peb.svws.util.PagedUndoRedoStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * This class will store viewer properties 
 */

public class ViewerInstance implements IConstants{

	private Properties properties = null;
	
	/**
	 * Holds one undo/redo stack per Integer key; dispose() walks all of them.
	 */
	private HashMap<Integer, PagedUndoRedoStack> undoRedoMap = null;
    

	/**
	 * Constructor
	 */
	public ViewerInstance()
	{
		undoRedoMap = new HashMap<Integer, PagedUndoRedoStack>();
		properties = new Properties();

	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		// Replaces the whole Properties object rather than merging into it.
		this.properties = properties;
	}

	/**
	 * @param undoRedoMap the undoRedoMap to set
	 */
	public void setUndoRedoMap(HashMap<Integer, PagedUndoRedoStack> undoRedoMap)
	{
		this.undoRedoMap = undoRedoMap;
	}
	
	/**
	 * @param key
	 * @return property as boolean. false as default.
	 */
	public boolean getBooleanProperty(String key){
		// A missing key gives null, and Boolean.parseBoolean(null) is false. Only "true", in any
		// case, yields true.
		String value = properties.getProperty(key);
		return Boolean.parseBoolean(value);
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}


	/**
	 * @return the undoRedoMap
	 */
	public HashMap<Integer, PagedUndoRedoStack> getUndoRedoMap()
	{
		return undoRedoMap;
	}

	/**
	 * Disposes all the view states 
	 * 
	 * @throws Exception
	 */
	public void dispose() throws Exception
	{
		// Each stack's pages are disposed, but the entries stay in the map.
		HashMap <Integer, PagedUndoRedoStack> undoRedoMap = getUndoRedoMap();
		Collection<PagedUndoRedoStack> stacks = undoRedoMap.values();
		
		for (PagedUndoRedoStack stack : stacks)
		{
			stack.disposeAll();
		}
	}

	/**
	 * @param session
	 * @throws Exception
	 */
	public static void disposeViewerInstances(HttpSession session) throws Exception{
		
		// Matching names are collected first and the instances are disposed in a second pass.
		Enumeration attributeNamesEnum = session.getAttributeNames();
		
		ArrayList<String> attributeNames = new ArrayList<String>();
		
		while (attributeNamesEnum.hasMoreElements()) {
			Object o = attributeNamesEnum.nextElement();
			if (o instanceof String) {
				String attributeName = (String)o;
				if (attributeName.startsWith("VIEWER_INSTANCE_SESSION_OBJECT")) {
					
					attributeNames.add(attributeName);
				}
			}
		} 
			//now disposes the view states
		for (String attributeName : attributeNames) {
			Object o = session.getAttribute(attributeName);
			// Attributes whose name has the prefix but whose value is not a ViewerInstance are
			// skipped.
			if (o instanceof ViewerInstance)
			{
				
				ViewerInstance viewerInstance = (ViewerInstance)session.getAttribute(attributeName);
				
				// An exception here stops the loop, so instances later in the list are not
				// disposed.
				viewerInstance.dispose();
			
			
			}
		}
	}

	
}
