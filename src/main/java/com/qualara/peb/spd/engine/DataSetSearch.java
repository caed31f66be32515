package com.qualara.peb.spd.engine;

import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.repository.schema.GenericMetadata;
import com.qualara.repository.schema.GenericStringMetadata;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceSpecifier;

import java.net.URI;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class provides an API to search the repository to find datasets and density tables.
 * The search results are returned as a list of SearchResultObject objects.  
 *
 */
public class DataSetSearch {

	private static Logger c_logger = Logger.getLogger(DataSetSearch.class);

	/**
	 * title string for advanced search that constucts vfs paths to search for datasets and dentables
	 */
    public final static String SEARCH_TITLE = "$$repository/title_field_name";
    /**
     * path for advanced search that constucts vfs paths to search for datasets and dentables
     */
    public final static String SEARCH_PATH = "$$search/parentFolderPath";
    /**
     * version label for advanced search that constructs vfs paths to search for datasets and dentables
     */
    public final static String SEARCH_LABEL = "$$repository/version_label_field_name";
    /**
     * mimetype for advanced search that constructs vfs paths to search for datasets and dentables
     */
    public final static String SEARCH_MIMETYPE = "$$search/mimetype";
    
    /**
     * Storage for search result data.
     * Objects of this class contain data values for a single entry in the search results.
     * This class implements the Comparable interface and sorts by title, ignoring case
     */
    public static class SearchResultObject implements Comparable<SearchResultObject>{
        // SearchResultObject defined this way to allow access to internal members 
        // i.e. data storage class
        protected String i_uri;
        protected String i_title;
        protected String i_path;
        protected String i_mimetype;
        protected ArrayList<String> i_labels = new ArrayList<String>();
        
        public String getUri(){
            return i_uri;
        }

        public String getTitle(){
            return i_title;
        }
        
        public String getParentFolder(){
            return i_path;
        }

        public String getMimeType() {
			return i_mimetype;
		}

		public ArrayList<String> getVersionLabels() {
			return i_labels;
		}

		public int compareTo(SearchResultObject sr)
        {
            // sort by title, ignoring case
            return i_title.compareToIgnoreCase(sr.i_title);
        }
    };

    /**
     * Returns the files of the search folder whose mimetype is contained in the search string,
     * together with all its subfolders.
     *
     * @param cr the content resolver used to access the repository
     * @param advSearchString the string holding the accepted mimetypes
     * @param searchFolderURI the URI of the folder whose children are searched
     * @return the matching files and the folders as search result objects
     * @throws Exception
     */
    public ArrayList<SearchResultObject> getSearchResults(
            ContentResolver cr, String advSearchString, String searchFolderURI) throws Exception 
    {
    		long start = System.currentTimeMillis();	
            ArrayList<SearchResultObject> results = new ArrayList<SearchResultObject>();
            ResourceSpecifier[] resourceSpecifiers = cr.getChildren(searchFolderURI);
            for( ResourceSpecifier rs : resourceSpecifiers ){
                if( rs.getResource() instanceof com.qualara.repository.schema.File )
                {
                    com.qualara.repository.schema.File file = (com.qualara.repository.schema.File)rs.getResource();
                    GenericMetadata metadataResults[] = file.getGenericMetadata();
                    for( int i = 0; i < metadataResults.length; i++ ){
                        //File object alwalys returns GenericStringMetadata
                        GenericStringMetadata metadataResult = (GenericStringMetadata)metadataResults[i];
                    }
                    String uriStr = "spsscr:///?id=" + file.getResourceID().getValue();          		
                    // read in the mimetype
            		String mimeType = cr.getMimetype(new URI(uriStr));
            		
            		if (mimeType != null && mimeType.indexOf("; ") != -1) {
            			mimeType = mimeType.substring(0, mimeType.indexOf("; "));
            		}
            		
            		// check to make sure the mimetype matches search string and add to results if so
            		boolean found = false;
            		if (mimeType != null && advSearchString.contains(mimeType)) {
            			found = true;
            		}
            		
            		if (found) {           		
	                    SearchResultObject currentData = new SearchResultObject();
	                    results.add( currentData );
	                    currentData.i_uri = uriStr;
	                    currentData.i_title = file.getTitle().getValue();
	                    currentData.i_path = file.getResourcePath().getValue();
	                    currentData.i_mimetype = mimeType;
	                    currentData.i_labels.add(0, "LATEST");
	                    // read in the available version labels
	    				URI uri = new URI(currentData.i_uri);
	    				IdentificationSpecifier idSpecifier = cr.getIdentificationSpecifier(uri);
	    				String labels[] = cr.getVersionLabels(idSpecifier);
	    				if (labels != null) {
	    					for (int i=0; i<labels.length; i++) {
	    						currentData.i_labels.add(i+1, labels[i]);
	    					}
	    				}
            		}
                }
                else if( rs.getResource() instanceof com.qualara.repository.schema.Folder )
                {
                    com.qualara.repository.schema.Folder folder = (com.qualara.repository.schema.Folder)rs.getResource();
                    String uriStr = "spsscr:///?id=" + folder.getResourceID().getValue();
                    SearchResultObject currentData = new SearchResultObject();
                    results.add( currentData );
                    currentData.i_uri = uriStr;
                    currentData.i_title = folder.getTitle().getValue();
                    currentData.i_path = folder.getResourcePath().getValue();
                    currentData.i_mimetype = "folder";
                }
            }
            if( c_logger.isInfoEnabled() )
                c_logger.info( "Retrieving dataset results took " + (System.currentTimeMillis() - start) + " milliseconds." );
            return results;
    }
}
