/*
 * Applies an XML action sent with the request to the current item, records the result on an
 * undo-style stack and renders the table again. After the superclass call, lightweight items take
 * performLightTableAction, which parses the XML with DOM and routes each action element to one of
 * three handlers that change the LightPivotTable directly. Other items have SpecificationAction
 * objects built from the XML and applied to the VisualizationSpecification. Both paths first seed
 * an empty i_stack with a compressed copy of the starting state, then push the compressed state
 * after the actions. Any exception thrown after the superclass call is logged and returned as a
 * message response.
 */
package com.qualara.peb.svws.actions;

import com.qualara.bagpipe.factory.CellData;
import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.java_client.core.documents.output.lighttable.TableLayer;
import com.qualara.peb.svws.beans.Message;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.peb.svws.util.ZipVizUtil;
import com.qualara.vis.Visualization;
import com.qualara.vis.VisualizationFactory;
import com.qualara.vis.action.SpecificationAction;
import com.qualara.vis.specification.SpecificationChangeEvent;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vis.template.SpecificationActionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApplyAction extends RenderBase {

	@Override
	boolean performAction(HttpServletRequest  request, HttpServletResponse response)
	throws ServletException, java.io.IOException {

		super.performAction(request,response);
		try {

			if (i_svwsItem.isLightWeight()) {
				return performLightTableAction(request, response);
			}
			// An empty stack means no action has been applied yet, so the untouched original is
			// pushed first as the base entry; clone gives the stack its own byte copy rather than
			// the item's stream.
			if(i_stack.size() ==0){
				PagedIOStream originalVizmlCompressed = i_svwsItem.getOriginalVizmlCompressed();
				i_stack.push(clone(originalVizmlCompressed));
			}

			String xmlAction = getParam("xmlAction");
			InputStream xmlActionStream = new ByteArrayInputStream(xmlAction.getBytes("UTF-8"));

			VisualizationSpecification vizSpec = i_svwsItem.getVisualizationSpecification();
			Visualization vis = VisualizationFactory.getInstance().makeVisualization(vizSpec);
			this.addDataSources (vis);

			// apply action
			SpecificationAction[] specActions = SpecificationActionFactory.getActions(xmlActionStream, vizSpec, vis);
			// The actions modify the same specification in turn, so each one sees the changes made
			// by those before it.
			for (SpecificationAction specAction : specActions) {
				specAction.modify(vizSpec);
			}

			// A single change event is fired only after every action has been applied, not once
			// per action.
			vizSpec.fireSpecificationChangedEvent(new SpecificationChangeEvent(this, "action"));

			PagedIOStream vizmlCompressed = ZipVizUtil.compress(vizSpec);
			// The same compressed object is both pushed and stored on the item, with no clone as
			// in the seeding step.
			i_stack.push(vizmlCompressed);
			i_svwsItem.setVizmlCompressed(vizmlCompressed);
			if (this.hasVizDirPath()) this.dumpVizml();
			super.renderTable(request, response, vizSpec);

		}
		catch (Exception e) {

			String error ="A server error occurred while applying the action.";
			cv_logger.logError(error, e);
			Message message = this.populateMessage(error, this.getStackTrace(e).toString());
			sendMessageResponse(request,response,message);

		}

		// False is returned whether the action succeeded or an error message was sent.
		return false;
	}

	boolean performLightTableAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SAXException, ParserConfigurationException {

		if(i_stack.size()==0){
			byte[] lightTableData = i_svwsItem.serialize();
			PagedIOStream lightTableDataCompressed = com.qualara.peb.svws.util.ZipVizUtil.compress(lightTableData);
			i_stack.push(clone(lightTableDataCompressed));
		}

		String xmlAction = getParam("xmlAction");
		InputStream stream = new ByteArrayInputStream(xmlAction.getBytes());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the action XML comes from the request, so no DTDs or external entities
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Malformed XML throws SAXException here; it propagates to the catch in performAction,
		// which reports it.
		Document doc = builder.parse(stream);

		// Only direct children of the root element named "action" are handled; whitespace text
		// nodes and any other children are skipped by the name check.
		NodeList actionChildNodes = doc.getDocumentElement().getChildNodes();		
		for (int i = 0; i < actionChildNodes.getLength ( ); i++) {
			Node actionChildNode = actionChildNodes.item(i);
			String nodeName = actionChildNode.getNodeName();
			if (nodeName.equals("action")) {
				processAction(actionChildNode);
			}
		}

		byte[] lightTableData = i_svwsItem.serialize();
		PagedIOStream lightTableDataCompressed = ZipVizUtil.compress(lightTableData);
		// The state after all actions is pushed, so with the seed the stack holds both the before
		// and the after state.
		i_stack.push(clone(lightTableDataCompressed));

		renderFastTable(request, response);

		return false;
	}

	private void processAction(Node node) throws IOException {
		// Non-element nodes and unknown action names fall through with no effect and no error.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element nodeElement = (Element)node;
			String actionName = nodeElement.getAttribute("name");
			if (actionName.equals("facet.MoveFacetDimensionAction")) {
				processMoveFacetDimensionAction(nodeElement);
			} else if (actionName.equals("facet.SetLayerValuesAction")) {
				processSetLayerValuesAction(nodeElement);
			} else if (actionName.equals("facet.FlipFacetingAction")) {
				processFlipFacetingAction(nodeElement);
			}
		} 
	}

	private void processMoveFacetDimensionAction(Node node) throws IOException {
		Element nodeElement = (Element)node;
		// Missing parameters stay 0; a value that is not an integer makes Integer.parseInt throw,
		// and performAction catches it.
		int fromTarget = 0;
		int fromPosition = 0;
		int toTarget = 0;
		int toPosition = 0;
		boolean ensureLayerControlIsAdded = false;
		NodeList parameterChildNodes = nodeElement.getChildNodes();
		for (int i = 0; i < parameterChildNodes.getLength ( ); i++) {
			Node parameterChildNode = parameterChildNodes.item(i);
			String nodeName = parameterChildNode.getNodeName();
			if (nodeName.equals("parameter")) {
				Element parameterElement = (Element)parameterChildNode;
				String parameterName = parameterElement.getAttribute("name");
				if (parameterName.equals("fromTarget")) {
					fromTarget = Integer.parseInt(parameterElement.getAttribute("value"));
				} else if (parameterName.equals("fromPosition")) {
					fromPosition = Integer.parseInt(parameterElement.getAttribute("value"));
				} else if (parameterName.equals("toTarget")) {
					toTarget = Integer.parseInt(parameterElement.getAttribute("value"));
				} else if (parameterName.equals("toPosition")) {
					toPosition = Integer.parseInt(parameterElement.getAttribute("value"));
				} else if (parameterName.equals("ensureLayerControlIsAdded")) {
					ensureLayerControlIsAdded = Boolean.parseBoolean(parameterElement.getAttribute("value"));
				}
			}
		}
		// The pivot runs only when ensureLayerControlIsAdded is true, otherwise the parsed
		// positions are discarded; afterwards the item is serialized and deserialized again so its
		// state is rebuilt from the pivoted table.
		if (ensureLayerControlIsAdded) {
			LightPivotTable lightPivotTable = i_svwsItem.getLightPivotTable();
			PivotTable.Pivot(lightPivotTable.getTableHandle(), fromTarget, fromPosition, toTarget, toPosition);
			byte[] lightTableData = i_svwsItem.serialize();
			i_svwsItem.deserialize(lightTableData);
		} 
	}

	private void processSetLayerValuesAction(Node node) throws IOException {
		Element nodeElement = (Element)node;
		String variableIds = null;
		String categories = null;
		NodeList parameterChildNodes = nodeElement.getChildNodes();
		for (int i = 0; i < parameterChildNodes.getLength ( ); i++) {
			Node parameterChildNode = parameterChildNodes.item(i);
			String nodeName = parameterChildNode.getNodeName();
			if (nodeName.equals("parameter")) {
				Element parameterElement = (Element)parameterChildNode;
				String parameterName = parameterElement.getAttribute("name");
				if (parameterName.equals("variableIds")) {
					variableIds = parameterElement.getAttribute("value");
				} else if (parameterName.equals("categories")) {
					categories = parameterElement.getAttribute("value");
				}
			}
		}

		LightPivotTable lightPivotTable = i_svwsItem.getLightPivotTable();

		// The text of the current layer is rebuilt with the chosen category substituted, so it can
		// be matched against the layer titles. Example: cells "Gender", "Male", "Region", "North"
		// with variableIds "Gender" and categories "Female" give "Gender Female Region North ".
		String selectedLayerText = "";
		TableLayer currentLayer = lightPivotTable.getCurrentLayer();
		CellData[] layerCells = currentLayer.getLayerCells();
		boolean found = false;
		boolean isCustomTable = true;
		for (CellData layerCellData : layerCells) {
			String cellText = layerCellData.getCellText();
			if (found) {
				cellText = categories;
				found = false;
			}
			// A missing variableIds parameter leaves it null, and this equals call then throws.
			if (variableIds.equals(cellText)) {
				// the next cell is replaced by the selected category
				found = true;
				isCustomTable = false;
			}
			// append the trimmed text
			selectedLayerText += (cellText.trim() + " ");
		}

		// If no cell matched variableIds, categories alone is taken as the layer title.
		if (isCustomTable) {
			selectedLayerText = categories;
		}

		Vector<String> layerTitles = lightPivotTable.getAllLayerTitles();
		int selectedLayer = 0;
		// The last title that matches wins; with no match, layer 0 is selected.
		for (int i = 0; i < layerTitles.size ( ); i++) {
			if (selectedLayerText.trim().equals(layerTitles.get(i).trim())) {
				selectedLayer = i;
			}
		}

		lightPivotTable.setCurrentLayerIndex(selectedLayer);
	}

	private void processFlipFacetingAction(Node node) throws IOException {
		LightPivotTable lightPivotTable = i_svwsItem.getLightPivotTable();
		long[] rowHandles = PivotTable.GetRowDimensions(lightPivotTable.getTableHandle());
		long[] columnHandles = PivotTable.GetColumnDimensions(lightPivotTable.getTableHandle());
		// The code treats target 2 as the rows and target 1 as the columns. Moving the rows to
		// column position 0 in reverse keeps their order, and it shifts the original columns right
		// by rowCount. Example: rows [A,B] and columns [X] become columns [A,B,X]; then X at
		// position 2 moves to rows, giving rows [X] and columns [A,B].
		int rowCount = rowHandles != null ? rowHandles.length : 0;
		// swap the row and column dimensions
		if (rowHandles != null) {
			for (int i = rowHandles.length - 1; i >= 0; i--) {
				PivotTable.Pivot(lightPivotTable.getTableHandle(), 2, i, 1, 0);
			}				
		}
		if (columnHandles != null) {
			for (int i = columnHandles.length - 1; i >= 0; i--) {
				PivotTable.Pivot(lightPivotTable.getTableHandle(), 1, i + rowCount, 2, 0);
			}				
		}

		// The layer index is saved before reloadTable and set again at the end, so the flip keeps
		// the layer the user was viewing.
		int index = lightPivotTable.getCurrentLayerIndex();

		lightPivotTable.reloadTable();

		// restore the table settings after flipping the facet dimension
		lightPivotTable.restoreSettings();

		// reinitialize the table measurer
		lightPivotTable.getTableMeasurer().setColumnWidths(null);
		// Clearing the stored widths and the manual flag lets measureTable compute widths for the
		// new row and column layout.
		lightPivotTable.getTableMeasurer().setManualWidthsSet(false);

		lightPivotTable.measureTable();
		lightPivotTable.setCurrentLayerIndex(index);
	}

	/**
	 * Copies every byte of the source into a new PagedIOStream through a 16 KB buffer until read
	 * returns -1.
	 */
	private PagedIOStream clone(PagedIOStream pios) throws IOException{
		PagedIOStream newPios = new PagedIOStream();
		InputStream in = pios.getInputStream();
		OutputStream out = newPios.getOutputStream();
		int actualSize,byteSize=16384;
		byte[] b= new byte[byteSize];
		while((actualSize = in.read(b)) != -1){
			out.write(b,0, actualSize);
		}
		out.flush();
		return newPios;
	}

	/**
	 * Rendering errors are logged at info level and written into the output as a red HTML table
	 * fragment, so the response still holds content instead of the error propagating.
	 */
	@Override
	protected  void handleTableRenderingError(Exception e, ByteArrayOutputStream out)
	throws Exception{
		// log the error quietly
		cv_logger.logInfo("A Visualization error occurred while rendering the table object.  " + getStackTrace(e));

		//  write an HTML error fragment
		String outStr = 
			"<TABLE><TR><TD WIDTH=\"300px\" BGCOLOR=\"#ffffff\" VALIGN=\"top\">";
		outStr+="<FONT COLOR=\"#FF3300\">";
		// The visible message comes from the i18n bundle, followed by the exception's toString
		// text.
		outStr+=i_i18n.get("svws/error/server/render/part");
		outStr+="<BR/><BR/>";
		outStr+=e.toString();
		outStr+="</FONT></TD></TR></TABLE>";
		out.write(outStr.getBytes("UTF-8"));
	}

}
