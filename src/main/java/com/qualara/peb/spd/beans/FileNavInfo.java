package com.qualara.peb.spd.beans;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * This bean contains data used by the Directory Tree and File Browser
 * to return the user back to their previous location when these dialogs are invoked.
 */
public class FileNavInfo {

	/**
	 * Prefix of a file URI
	 */
	public static final String FILE_URI_PREFIX = "file:///";
	
	/**
	 * Keeps track of the repository locations that a user has visited, as well as
	 * which location is the "last" one.  The list will be ordered with the root at
	 * which the user started within the tree at the first item, and each subsequent item
	 * being a child of the previous item and an ancestor of the next item. 
	 */	
	private List<FileNavItem> i_repositoryNavItems;
	
	/**
	 * Keeps track of the file server locations a user has visited, as well as
	 * which location is the "last" one.  The list will be ordered with the root at
	 * which the user started within the tree at the first item, and each subsequent item
	 * being a child of the previous item and an ancestor of the next item.
	 */
	private List<FileNavItem> i_fileServerNavItems;
	
	/**
	 * Keeps track of the last repository location visited by the user	
	 */
	private FileNavItem i_lastRepositoryNavItem;

	/**
	 * Keeps track of the last file server location visited by the user	
	 */
	private FileNavItem i_lastFileServerNavItem;
	
	/**
	 * Constant representing the repository tab of the tree view.
	 */
	public static int REPOSITORY_TAB = 0;

	/**
	 * Constant representing the FILE_SERVER tab of the tree view.
	 */
	public static int FILESERVER_TAB = 1;
	
	/**
	 * Keeps track of the tab that the user had last selected.
	 */
	private int i_lastVisitedTab;	
	
	/**
	 * Default Constructor
	 */
	public FileNavInfo(){
		i_repositoryNavItems = new ArrayList<FileNavItem>();
		i_fileServerNavItems = new ArrayList<FileNavItem>();
		i_lastRepositoryNavItem = null;
		i_lastFileServerNavItem = null;
		i_lastVisitedTab = REPOSITORY_TAB;
	}
	
	/**
	 * Get the last tab the user selected in the tree view.
	 * @return the integer constant representing the last tab the user selected on both
	 * repository and file server tabs.
	 */
	public int getLastVisitedTab(){
		return i_lastVisitedTab;
	}
    
	/**
	 * Set the last visited tab in the tree view.
	 * @param lastVisited the tab that the user had last visited in the tree
	 * view. If lastVisited does not specify a tab in the tree view (anything other 
	 * than a value equal to REPOSITORY_TAB or FILESERVER_TAB), then it will
	 * be ignored.
	 */
	public void setLastVisitedTab(int lastVisited){
		if (lastVisited == REPOSITORY_TAB || lastVisited == FILESERVER_TAB){
			i_lastVisitedTab = lastVisited;
		}
	}
	
	/**
	 * Get the last location the user navigated to in the repository.
	 * @return a FileNavItem bean representing the last location the user 
	 * visited in the repository.
	 */
	public FileNavItem getLastRepositoryNavItem(){
		return i_lastRepositoryNavItem;
	}
	
	/**
	 * Set the last location in the repository the user navigated to in the repository.
	 * @param repNavItem a FileNavItem bean representing the last location the user 
	 * visited in the repository.
	 */
	public void setLastRepositoryNavItem(FileNavItem repNavItem){
		i_lastRepositoryNavItem = repNavItem;
	}

	/**
	 * Get the last location the user navigated to in the file server.
	 * @return a FileNavItem bean representing the last location the user 
	 * visited in the file server.
	 */
	public FileNavItem getLastFileServerNavItem(){
		return i_lastFileServerNavItem;
	}
	
	/**
	 * Set the last location in the file server the user navigated to.
	 * @param repNavItem a FileNavItem bean representing the last location the user 
	 * visited in the file server.
	 */
	public void setLastFileServerNavItem(FileNavItem repNavItem){
		i_lastFileServerNavItem = repNavItem;
	}
	
	/**
	 * Get the list of tree locations the user has visited in the repository.
	 * @return a list of FileNavItem beans that represent the tree locations 
	 * the user has visited in the repository.  Each location will be 
	 * represented by a FileNavItem representing a portion of the path.
	 */
	public List<FileNavItem> getRepositoryNavItems(){
		return i_repositoryNavItems;
	}
	
	/**
	 * Set the fully reconstituted list of tree locations that the user has visited in the
	 * repository.
	 * @param navItems a list of FileNavItem beans that represent the tree locations 
	 * the user has visited in the repository.  Each location will be 
	 * represented by a FileNavItem representing a portion of the path.
	 */
	public void setRepositoryNavItems(List<FileNavItem> navItems){
		i_repositoryNavItems = navItems;
	}

	/**
	 * Get the list of tree locations the user has visited in the file server.
	 * @return a list of FileNavItem beans that represent the tree locations 
	 * the user has visited in the file server.  Each location will be 
	 * represented by a FileNavItem representing a portion of the path.
	 */
	public List<FileNavItem> getFileServerNavItems(){
		return i_fileServerNavItems;
	}	
	
	/**
	 * Set the fully reconstituted list of tree locations that the user has visited in
	 * the file server.
	 * @param serverNavItems list of FileNavItem beans that represent the tree locations 
	 * the user has visited in the file server.  Each location will be 
	 * represented by a FileNavItem representing a portion of the path.
	 */
	public void setFileServerNavItems(List<FileNavItem> serverNavItems){
		if(serverNavItems == null)
			serverNavItems = new ArrayList<FileNavItem>();
		i_fileServerNavItems = serverNavItems;
	}
	
	/**
	 * Add the location specified by the URI to serve as a reference to the last and/or 
	 * previously visited locations in the repository.  If the URI specified by <code>id</code> 
	 * parameter already exists in the tree, then a truncated copy of the existing tree will
	 * be retained, otherwise the <code>id</code> and <code>label</code> parameters will be used to add
	 * to the last location in the current hierarchy. In addition, if a truncated copy of the existing
	 * tree exists as a result of an <code>id</code> that already exists in the tree, and the <code>id</code>
	 * identifies a node for which there is a sibling node, then all decendents of that node will be 
	 * removed from the tree.
	 * @param id the URI representing the location (folder) the user navigated to as returned by getURI in the UITreeNode object
	 * @param label the label for the location (folder) the user navigated to
	 */
	public void updateRepositoryNavItem( String id, String label )
	{
		// Check to see if the id is in the current navigation path
		boolean found = false;
		List<FileNavItem> tempItems = new ArrayList<FileNavItem>();
		for( FileNavItem item : i_repositoryNavItems )
		{
			tempItems.add( item );
			if( item.getURI().equals( id ) )
			{
				found = true;
				break;
			}
		}
		
		// Adjust the navigation path
		if (found && tempItems.size() > 0){
			i_repositoryNavItems.clear();
			i_repositoryNavItems.addAll( tempItems );
		}
		if( !found ){
			FileNavItem fileNavItem = new FileNavItem();
			fileNavItem.setURI( id );
			fileNavItem.setLabel( label );
			i_repositoryNavItems.add( fileNavItem );
		}
		i_lastVisitedTab = REPOSITORY_TAB;
	}

	/**
	 * @param filePath a file path or a file URI.
	 * @return a file URI with the file:/// prefix and the URL encoded file path.
	 * @see #FILE_URI_PREFIX
	 * @throws Exception
	 */
	public static String convertFilepathToURI(String filePath) throws Exception
	{
		String fileURI;
		filePath = convertURIToFilepath(filePath);

		//create a file uri value
		fileURI = filePath;
		if(filePath!=null && !filePath.startsWith(FILE_URI_PREFIX) && filePath.length() > 0)
			fileURI = FILE_URI_PREFIX + URLEncoder.encode(filePath, "UTF-8");
		return fileURI;
	}
	
	/**
	 * Convert a file URI with escape sequences in it to a file path without an encoding
	 * @param uri the file uri in a standard file uri format with escape sequences in it
	 * @return  the file path represented by the URI with any escape sequences decoded to characters.
	 */
	public static String convertURIToFilepath(String uri)
		throws UnsupportedEncodingException 
	{		
		// handle the typical case where the complete URI was passed in
		String filePath = uri;
		// A plain path is kept as it is: decoding would turn its '+' into a space
		if(uri!=null && uri.startsWith(FILE_URI_PREFIX))
			filePath = URLDecoder.decode(uri.substring(FILE_URI_PREFIX.length()), "UTF-8");
		return filePath;
	}
	
	/**
	 * Add the location specified by the URI to serve as a reference to the last and/or 
	 * previously visited locations in the file server.  If the URI specified by <code>id</code> 
	 * parameter already exists in the tree, then a truncated copy of the existing tree will
	 * be retained, otherwise the <code>id</code> and <code>label</code> parameters will be used to add
	 * to the last location in the current hierarchy. In addition, if a truncated copy of the existing
	 * tree exists as a result of an <code>id</code> that already exists in the tree, and the <code>id</code>
	 * identifies a node for which there is a sibling node, then all decendents of that node will be 
	 * removed from the tree.
	 * @param filePath the path in the file system that represents the location (folder) the user navigated to as returned by getURI in the UITreeNode object
	 * @param label the label for the location (folder) the user navigated to
	 */
	public void updateFileServerNavItem( String filePath, String label ) throws Exception
	{
		String encodedURI = convertFilepathToURI(filePath);
		// Check to see if the id is in the current navigation path
		boolean found = false;
		List<FileNavItem> tempItems = new ArrayList<FileNavItem>();
		for( FileNavItem item : i_fileServerNavItems )
		{
			tempItems.add( item );
			if( item.getURI().equals( encodedURI ))
			{
				found = true;
				break;
			}
		}
		
		// Adjust the navigation path
		if (found && tempItems.size() > 0)
		{
			i_fileServerNavItems.clear();
			i_fileServerNavItems.addAll( tempItems );
		}
		if( !found )
		{
			FileNavItem fileNavItem = new FileNavItem();
			fileNavItem.setURI( encodedURI );
			fileNavItem.setLabel( label );
			i_fileServerNavItems.add( fileNavItem );
		}
		i_lastVisitedTab = FILESERVER_TAB;
	}	
	
	
	/**
	 * Get a string representation of this object which holds the semi-colon delimited
	 * lists of tree locations in a string.  The string consists of 
	 * the last visited tab (0), repository item(s) (1), and file system item(s) (2)
	 * respectively, all delimited by a semi-colon. In general, item n will be formulated as 
	 * its label (name), followed by ' # ', followed by its URI, followed by 
	 * a tab ('\t') character.
	 * <br>
	 * @return a string representation of this object which can be parsed by
	 * {@link #buildFileNavInfo(String)}.
	 */
	@Override
	public String toString(){
		String navPath = "";
		
		// add the tab
		navPath += getLastVisitedTab();
		// add the delimiter
		navPath += ";";
		for( FileNavItem navItem : getRepositoryNavItems() ){
			navPath += navItem.getLabel();
			navPath += " # ";
			navPath += navItem.getURI();
			navPath += "\t";
		}
		// add the delimiter
		navPath += ";";
		for( FileNavItem navItem : getFileServerNavItems() ){
			navPath += navItem.getLabel();
			navPath += " # ";
			navPath += navItem.getURI();
			navPath += "\t";
		}		
		return navPath;
	}
	
	/**
	 * Constructs a FileNavInfo object from a string representing the 
	 * file navigation history and previously selection nodes returned by the 
	 * toString method. This assumes that the input parameter string
	 * is properly formatted.
	 * @see #toString
	 * @param navPath the previously saved path information
	 * @return a corresponding FileNavInfo object representing all the properties
	 * extracted from the input parameter navPath.
	 */
	public static FileNavInfo buildFileNavInfo(String navPath) throws Exception
	{
		//Generate the node label and uri
		String[] splitStr = navPath.split(";", -1);
		
		// start a new bean
		FileNavInfo fileNavInfo = new FileNavInfo();
		
		// check if the repo or fileSystem tab was the last visited tab
		if(splitStr[0].equals(Integer.toString(REPOSITORY_TAB)))
		{
			// add the file server locations
			String[] fileItems = splitStr[2].split("\t");
			for( String item : fileItems ){
				if (item.length() == 0)
					continue;
				String[] contents = item.split(" # ", -1);
				String label = contents[0];
				String uri = contents[1];
				fileNavInfo.updateFileServerNavItem(uri, label);
			}			

			// add the repository locations
			String[] repItems = splitStr[1].split("\t");
			for( String item : repItems ){
				if (item.length() == 0)
					continue;
				String[] contents = item.split(" # ", -1);
				String label = contents[0];
				String uri = contents[1];
				fileNavInfo.updateRepositoryNavItem(uri, label);
			}			

			// set the last visited tab
			fileNavInfo.setLastVisitedTab(REPOSITORY_TAB);
		}
		else
		{
			// add the repository locations
			String[] repItems = splitStr[1].split("\t");
			for( String item : repItems ){
				if (item.length() == 0)
					continue;
				String[] contents = item.split(" # ", -1);
				String label = contents[0];
				String uri = contents[1];
				fileNavInfo.updateRepositoryNavItem(uri, label);
			}			

			// add the file server locations
			String[] fileItems = splitStr[2].split("\t");
			for( String item : fileItems ){
				if (item.length() == 0)
					continue;
				String[] contents = item.split(" # ", -1);
				String label = contents[0];
				String uri = contents[1];
				fileNavInfo.updateFileServerNavItem(uri, label);
			}			
			
			// set the last visited tab
			fileNavInfo.setLastVisitedTab(FILESERVER_TAB);
		}
		
		// add the last repository item
		List<FileNavItem> items = fileNavInfo.getRepositoryNavItems();
		if(items.size()>0)
		{
			fileNavInfo.setLastRepositoryNavItem(items.get(items.size()-1));
		}
		
		// add the last file server item
		items = fileNavInfo.getFileServerNavItems();
		if(items.size()>0)
		{
			fileNavInfo.setLastFileServerNavItem(items.get(items.size()-1));
		}

		return fileNavInfo;
	}
}
