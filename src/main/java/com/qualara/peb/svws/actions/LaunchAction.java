package com.qualara.peb.svws.actions;

import com.qualara.er.util.ERLogger;
import com.qualara.peb.svws.beans.Main;
import com.qualara.peb.svws.beans.OutlineItem;
import com.qualara.peb.svws.beans.PartInfo;
import com.qualara.peb.svws.beans.View;
import com.qualara.peb.svws.beans.ViewerInstance;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.peb.svws.engine.SVWSData;
import com.qualara.peb.svws.engine.SVWSDataItem;
import com.qualara.peb.svws.util.Outliner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the Launch action.
 * 
 */
@SuppressWarnings("nls")
public class LaunchAction extends ActionBase {

	private static ERLogger logger;

	private Outliner i_outliner = null;

	/**
	 * Constructor to create a new LaunchAction object.
	 *
	 */
	public LaunchAction() {
		logger = new ERLogger(this.getClass().getName());
		i_outliner = new Outliner();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.peb.svws.actions.ActionBase#processInit(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void processInit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {}

	/**
	 * Builds the Main bean for the viewer and stores it as a request attribute.
	 * @param request - the HttpServletRequest
	 * @param response - the HttpServletResponse
	 * @return boolean false - the error or true - no error
	 * @throws ServletException
	 */
	boolean performAction(HttpServletRequest request,HttpServletResponse response) 
		throws ServletException, IOException{
		try {		
			// delete old ViewerInstance if exists from previous viewer instance
			String viewerInstanceKey = createViewerInstanceKey(request);
			// A ViewerInstance left from an earlier launch is disposed and removed before
			// getViewerInstance is called below.
			if (request.getSession().getAttribute(viewerInstanceKey) != null) {
				ViewerInstance viewer = (ViewerInstance)request.getSession().getAttribute(viewerInstanceKey);
				viewer.dispose();
				request.getSession().removeAttribute(viewerInstanceKey);
			}
			
			// create new ViewerInstance
			ViewerInstance viewerInstance = getViewerInstance(request);
			SVWSData data = this.getSvwsData(request);
			populateViewerInstanceProperties(viewerInstance, data);
			
			ContentResolver impl = getContentResolver(request);
			
			// Data that cannot be found for the URI is reported as an invalid URI.
			if (data == null) {
				throw new IllegalArgumentException("Invalid URI: " + getUri(request));
			}
			
			Vector<View> views = impl.getAllViewNames(getUri(request), null);
			SVWSDataItem[] items = data.getAllDataItems();
			
			// clear the visualization specification of every item
			for (SVWSDataItem item: items) {
					item.setVisualizationSpecification(null);
			}
			
			Main main = populateMain(items, views, request);
			request.setAttribute("main", main);
		} catch(Exception e) {
			String error = i_i18n.get("svws/errorException");
			logger.logError(error, e);
			// The exception is logged here with its stack trace. Only its message is carried on in
			// the ServletException.
			throw new ServletException(error + " " + e.getMessage());
		}
		return true;
	}

	/**
	 * Build Main
	 * @param svwsItems SVWS items
	 * @param views
	 * @return Main
	 * @throws Exception on error
	 */
	Main populateMain(SVWSDataItem[] svwsItems,
		Vector<View> views, HttpServletRequest request) throws Exception {
		
		String uriString = "";
		
		Main main = new Main();
		main.setViewUrl(getViewUrl());
		main.setViewMgmtUrl(getViewMgmtUrl());
		
		// Without a request, the flags keep Main's defaults and the parts get an empty URI string.
		if (request != null) {
			ViewerInstance viewerInstance = getViewerInstance(request);
			main.setShowLog(viewerInstance.getBooleanProperty(
				"showLogs"));
			main.setShowNotes(viewerInstance.getBooleanProperty(
				"showNotes"));
			main.setShowOutline(viewerInstance.getBooleanProperty(
				"showOutline"));
			main.setAllowDownload(viewerInstance.getBooleanProperty(
				"allowDownload"));
			i_uri = getUri(request);
			uriString = i_uri.toASCIIString();
		}
		
		// Order matters. buildOutlineItems hides note tables by clearing their visible flag.
		// buildPartsInfo takes a DIV_ id for every visible item before its own filter, so running
		// it second makes it number the same kept items as the outline's DIV_ ids.
		main.setOutlineItems(buildOutlineItems(svwsItems, views, main.isShowNotes()));
		main.setPartsInfo(buildPartsInfo(svwsItems, uriString, main.isShowNotes()));
		return main;
	}
	
	/**
	 * Returns an array of PartInfo objects for the visible items.
	 * @param svwsItems SVWS items
	 * @param uri spssdata URI specified in request
	 * @param showNotes true to show notes otherwise false
	 * @return Array of PartInfo objects
	 * @throws Exception on error
	 */
	PartInfo[] buildPartsInfo(SVWSDataItem[] svwsItems, String uri, boolean showNotes) throws Exception {
		ArrayList<PartInfo> partsInfo = new ArrayList<PartInfo>(svwsItems.length);
		
		// Uses the shared outliner with the DIV_ prefix and calls clear when done.
		i_outliner.setPrefix("DIV_");
		for (int i = 0; i < svwsItems.length; i++) {
			if (svwsItems[i].isVisible()) {
				PartInfo partInfo = new PartInfo();
				partInfo.setUri(uri);
				partInfo.setId("" + svwsItems[i].getPartID());
				// The target id is taken before the note filter, so any note table still visible
				// here advances the DIV_ sequence.
				partInfo.setTargetId(i_outliner.nextItemId(
					svwsItems[i].getOutlineLevel()));
				
				// text, graph, model and object parts need the markup
				if (svwsItems[i].getType() == SVWSDataItem.DataType.text || svwsItems[i].getType() == SVWSDataItem.DataType.graph
						|| svwsItems[i].getType() == SVWSDataItem.DataType.model || svwsItems[i].getType() == SVWSDataItem.DataType.object) {	
					partInfo.setHasMarkup(true);
				}

				// Filter out note items if showNotes is false
				if (!showNotes && svwsItems[i].getType() == SVWSDataItem.DataType.table
						&& svwsItems[i].getBinaryDataFileName() != null
						&& (svwsItems[i].getBinaryDataFileName().indexOf("_notesData.bin") != -1
							|| svwsItems[i].getBinaryDataFileName().indexOf("_lightNotesData.bin") != -1)) {
					svwsItems[i].setVisible(false);
				} else {
					partsInfo.add(partInfo);
				}
			}
		}
		i_outliner.clear();
		return partsInfo.toArray(
			new PartInfo[partsInfo.size()]);
	}

	/**
	 * Returns an array of OutlineItem objects for the visible items.
	 * @param svwsItems SVWS items
	 * @param views the Vector of View objects
	 * @param showNotes true to show notes otherwise false
	 * @return Array of OutlineItem objects
	 * @throws Exception on error
	 */
	OutlineItem[] buildOutlineItems(SVWSDataItem[] svwsItems,
			Vector<View> views, boolean showNotes)
	throws Exception {		
		i_outliner.setPrefix("LBM_");
		ArrayList<OutlineItem> outlineItems = new ArrayList<OutlineItem>();
		for (int i = 0; i < svwsItems.length; i++) {
			
			if (svwsItems[i].isVisible()) {
				SVWSDataItem svwsItem = svwsItems[i];
				OutlineItem outlineItem = new OutlineItem();
				addViews(outlineItem, "" + svwsItem.getPartID(), views);
				outlineItem.setLabel(svwsItem.getLabel());
				outlineItem.setLevel("" + svwsItem.getOutlineLevel());
				// Link names are taken before the note filter, so a hidden note still uses up an
				// LBM_ id. The CB_, ID_ and DIV_ ids below are numbered over kept items only.
				String linkName = i_outliner.nextItemId(
					svwsItem.getOutlineLevel());
		
				outlineItem.setLinkName(linkName);
				if (svwsItem.getType() == SVWSDataItem.DataType.text || svwsItems[i].getType() == SVWSDataItem.DataType.graph 
						|| svwsItems[i].getType() == SVWSDataItem.DataType.model || svwsItems[i].getType() == SVWSDataItem.DataType.object) {
					outlineItem.setHasMarkup(true);
					String markup = null;
					if (svwsItem.getType() == SVWSDataItem.DataType.text) {
						markup = getTextMarkup(svwsItem);
					} else {
						markup = getImageTag(svwsItem);
					}
					outlineItem.setMarkup(markup);
				}
			
				// Filter out note items if showNotes is false
				if (!showNotes && svwsItems[i].getType() == SVWSDataItem.DataType.table
						&& svwsItems[i].getBinaryDataFileName() != null
						&& (svwsItems[i].getBinaryDataFileName().indexOf("_notesData.bin") != -1
							|| svwsItems[i].getBinaryDataFileName().indexOf("_lightNotesData.bin") != -1)) {
					svwsItems[i].setVisible(false);
				} else {
					outlineItems.add(outlineItem);
				}
			}
		}
		i_outliner.clear();
		i_outliner.setPrefix("CB_");
		// Each prefix gets its own pass over the kept items, so an item's CB_, ID_ and DIV_ ids
		// are taken at the same position in their sequences.
		for (OutlineItem outlineItem : outlineItems) {
			outlineItem.setCheckBoxId(i_outliner.nextItemId(
				Integer.parseInt(outlineItem.getLevel())));
		}
		i_outliner.clear();
		i_outliner.setPrefix("ID_");
		for (OutlineItem outlineItem : outlineItems) {
			outlineItem.setId(i_outliner.nextItemId(
				Integer.parseInt(outlineItem.getLevel())));
		}
		i_outliner.clear();
		i_outliner.setPrefix("DIV_");
		for (OutlineItem outlineItem : outlineItems) {
			outlineItem.setTargetId(i_outliner.nextItemId(
				Integer.parseInt(outlineItem.getLevel())));
		}
		i_outliner.clear();
		return outlineItems.toArray(new OutlineItem[]{});
	}
	
	/**
	 * Set views on a given OutlineItem object for a given part ID.
	 * @param outlineItem the OutlineItem object
	 * @param partID the value of part ID
	 * @param views the Vector of View objects
	 */
	private void addViews(OutlineItem outlineItem,
		String partID, Vector<View> views) {
		// Only a part with at least one view gets the extra "-default view-" entry, placed first.
		// Other parts get an empty vector. Part ids match only as equal strings.
		Vector<View> temp = new Vector<View>();
		
		
		for(View view : views) {
			if (view.getPartID().equals(partID)) {
				temp.add(view);
			}
		}
		
		if (temp.size() > 0) {
			View v = new View();
			v.setName("-default view-");
			v.setPartID(partID);
			temp.insertElementAt(v, 0);
		}
		outlineItem.setViews(temp);
	}
}
