/*
 * Handles the view actions of one pivot-table part: it reads the request parameters, accepts only
 * five action types (popup, edit, update, delete, jump) and runs the matching branch. The
 * per-request content resolver is held in a field that the private helpers use; when it is absent,
 * the helpers either do nothing or return empty placeholders. The jump branch pushes table states
 * onto the inherited undo stack and applies them to the current item. Every branch except a URI
 * parse failure or a bad type ends by exposing a ViewManagement bean as the request attribute
 * "viewmgmt".
 */
package com.qualara.peb.svws.actions;

import com.qualara.er.util.ERLogger;
import com.qualara.peb.svws.beans.View;
import com.qualara.peb.svws.beans.ViewManagement;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.peb.svws.util.ZipVizUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is the Action class for view manipulation of SVWS-Pivot Table.
 */
public class ViewManagementAction extends ActionBase {

    /**
     * Set from the session on each call to performAction, before any helper reads it; each helper
     * checks it for null.
     */
    private ContentResolver resolver;
    
    /** Constructor */
    public ViewManagementAction() {
        cv_logger = new ERLogger(getClass().getName());
    }

    @Override
    boolean performAction(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
    	// A syntax error in this parameter is logged and the method returns false without setting
    	// any "viewmgmt" attribute.
    	String locationURIStr = getParam("uriLocation");
    	URI uri = null;
    	try {
			uri = new URI(locationURIStr);
		} catch (URISyntaxException e1) {
			 cv_logger.logError(e1.getLocalizedMessage(), e1);
			 return false;
		}
        String partID = getParam("partId");
        String name = getParam("name");
        String type = getParam("type");
        String description = getParam("description");
        String oldName = getParam("oldname");
        
        // Any type outside the five handled branches fails early with a localized message followed
        // by " type".
        if(type == null || (!"popup".equals(type) && !"edit".equals(type) && !"update".equals(type) &&
				!"delete".equals(type) && !"jump".equals(type))){
			String error = i_i18n.get("svws/errorMissingReqParam");
			error += " type";
			ServletException e = new ServletException(error);
			cv_logger.logError(error, e);
			throw e;
        	
        }
        
        
        HttpSession session = request.getSession();

        // Absent attribute leaves resolver null, so later store calls are skipped or return
        // placeholders.
        resolver = (ContentResolver)session.getAttribute("repository");
        
        ViewManagement viewmgmt = new ViewManagement();

        // Exceptions from any branch are logged at the catch and swallowed, so the bean is still
        // published, possibly with no result set.
        try {
            viewmgmt.setResultType(type);

            if ("popup".equals(type)) {
                viewmgmt.setViews(getViews(uri, partID));
            }
            else if ("edit".equals(type)) {
                viewmgmt.setView(getView(uri, partID, name));
            }
            else if ("update".equals(type)) {
            	// Refuse the update if a view with the new name already exists.
            	// When duplicating a view, the old name is removed before the new one is added.
            	Vector<View> viewNames = getViews(uri, partID);
            	Iterator i = viewNames.iterator();
            	while(i.hasNext()){
            		String existedViewName = ((View)i.next()).getName();
            		// The match ignores case, so saving "Q1" is refused when "q1" already exists.
            		if(name.equalsIgnoreCase(existedViewName)){
            			viewmgmt.setResult("failed");
            			request.setAttribute("viewmgmt", viewmgmt);
            			// Publishes "failed" and returns before anything is removed or stored.
            			return true;
            		}
            	}
            	
            	// Removing first means renaming "A" to "B" deletes A, then saves B with the
            	// current table state.
            	if(oldName != null && !"".equals(oldName)){
            		removeView(uri, partID, oldName);
            	}
            	setView(uri, partID, name, description);
                viewmgmt.setResult("success");
            }
            else if ("delete".equals(type)) {
                removeView(uri, partID, name);
                viewmgmt.setResult("success");
            }
            else if ("jump".equals(type)) {
            	PagedIOStream compressedViewData   = null;
            	
            	// This reserved name selects the item's original design instead of a stored view.
            	if ("-default view-".equals(name)) {
                    // a copy: the undo stack closes what it holds when it is disposed
                    compressedViewData = ZipVizUtil.compress(ZipVizUtil.uncompress(i_svwsItem.getOriginalVizmlCompressed()));
                }
                else {
                    View v = getView(uri, partID, name);
                    if (v.getVizmlCompressed()!=null 
                    		&& !"".equals(v.getVizmlCompressed())) {
                	    // Lightweight view data is URL-encoded text inside the compression, so it
                	    // is uncompressed, decoded as UTF-8 and recompressed before use.
                	    if(i_svwsItem.isLightWeight()){
                	    	String ltData = new String(ZipVizUtil.uncompress(v.getVizmlCompressed())) ;
                	    	String decodedLtData = URLDecoder.decode(ltData, "UTF-8") ;
                	    	compressedViewData = ZipVizUtil.compress(decodedLtData.getBytes());
                	    }
                	    else{
                	    	compressedViewData = v.getVizmlCompressed();
                	    }
                    }
                  
                }
                PagedIOStream originalDesignViz;
                // With no data, such as a view whose stored stream is empty, nothing is pushed or
                // applied, yet the result is still "success".
                if(compressedViewData!=null) {
                    // On the first jump a baseline is pushed beneath the view, e.g. the stack goes
                    // from 0 to 2 entries, so the bottom entry is the pre-jump state.
                    if (i_stack.size() == 0) {
                        // first time changing the view. Also store the design viz for later reset
                    	if (i_svwsItem.isLightWeight()) {
                    		byte[] lightTableData  = i_svwsItem.serialize();
                    		PagedIOStream lightTableDataCompressed = ZipVizUtil.compress(lightTableData);
    						i_stack.push(lightTableDataCompressed);
                    	}else {
	                    	originalDesignViz = ZipVizUtil.compress(ZipVizUtil.uncompress(i_svwsItem.getOriginalVizmlCompressed()));
	                    	i_stack.push(originalDesignViz);
                    	}                   	
                    }            
                    // The same stream object is pushed and then handed to the item.
                    i_stack.push(compressedViewData);
                    if(i_svwsItem.isLightWeight()){
                    	i_svwsItem.updateLightPivotTable(compressedViewData);
                    }else{
                    	i_svwsItem.setVizmlCompressed(compressedViewData);
                    }
                }
                viewmgmt.setResult("success");
            }
        }
        catch (Exception e) {
            cv_logger.logError(e.getLocalizedMessage(), e);
        }
        
		// Also reached after a swallowed exception from the try block.
		request.setAttribute("viewmgmt", viewmgmt);

		// JSP Navigation
		return true;
    }

    private void removeView(URI uri, String partID, String name) throws Exception {
        View view = new View();
        view.setPartID(partID);
        view.setName(name);

        if (resolver != null) {
            resolver.deleteView(uri, view);
        }
    }

    /**
     * Saves the item's current table state under the given name. Lightweight items are serialized
     * and compressed. A null stream is replaced by a compressed empty string, so the stored view
     * always has data.
     */
    private void setView(URI uri, String partID, String name, String description) throws Exception {
        View view = new View();
        view.setName(name);
        view.setDescription(description);
        view.setPartID(partID);
        PagedIOStream compressedTableData = i_svwsItem.getVizmlCompressed();
		if (i_svwsItem.isLightWeight()) {
			byte[] lightTableData  = i_svwsItem.serialize();
			compressedTableData = ZipVizUtil.compress(lightTableData);
		}
		if ( compressedTableData == null) {
			view.setVizmlCompressed(ZipVizUtil.compress(""));
		} else {
			view.setVizmlCompressed(compressedTableData);
		}
		if (resolver != null) {
			// Lightweight views go through the three-argument addView, with the flag set to true.
			if (i_svwsItem.isLightWeight()){
				resolver.addView(uri, view, true);
			}else{
				resolver.addView(uri, view);
			}
			
		}
    }

    /**
     * Without a resolver, returns a new View with only part ID and name set.
     */
    private View getView(URI uri, String partID, String name) throws Exception {
        if (resolver != null) {
            return resolver.getViewData(uri, partID, name, i_svwsItem.isLightWeight() );
        }
        else {
            View view = new View();
            view.setPartID(partID);
            view.setName(name);
            return view;
        }
    }

    /**
     * Without a resolver, returns an empty Vector, so the update duplicate check passes and popup
     * lists nothing.
     */
    private Vector<View> getViews(URI uri, String partID) throws Exception {
        if (resolver != null) {
            return resolver.getAllViewNames(uri, partID);
        }
        else {
            return new Vector<View>();
        }
    }
    
    /**
     * Runs outside a request, so resolver is never assigned, getViews returns an empty Vector and
     * the loop prints nothing.
     */
    public static void main (String[] args) {
        
        try {
            ViewManagementAction app = new ViewManagementAction();
            String locationURIStr = "spsscr:///?id=ac140fae6324be46000001151eb721678b19#m.0:2007-09-21%2011:29:56.316";
         	URI uri = new URI(locationURIStr);

            Vector views = app.getViews(uri, "8");
            
            for(int i = 0; i<views.size(); i++){
                System.out.println("view name = "+((View)views.get(i)).getName());
                System.out.println("view description = "+((View)views.get(i)).getDescription());
            }
            
            
        }
        catch (Exception e) {
            e.printStackTrace();   
        }
     
    }
}
