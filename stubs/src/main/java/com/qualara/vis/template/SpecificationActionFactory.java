/*
 * Stand-in for the visualization engine's action reader. The client posts the same action XML
 * for vizml tables as for light tables:
 *   <actions><action name="facet.MoveFacetDimensionAction"><parameter name="fromTarget" value="2"/>
 *   <parameter name="fromPosition" value="0"/><parameter name="toTarget" value="1"/>
 *   <parameter name="toPosition" value="0"/></action></actions>
 * with facet.SetLayerValuesAction (variableIds = a layer dimension's label, categories = the
 * category to show) and facet.FlipFacetingAction (rows and columns swap). Other names are ignored.
 */
package com.qualara.vis.template;

import com.qualara.bagpipe.factory.CellData;
import com.qualara.bagpipe.factory.PivotTable;
import com.qualara.java_client.core.documents.output.lighttable.LightPivotTable;
import com.qualara.vis.Visualization;
import com.qualara.vis.action.SpecificationAction;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.specification.PivotTableSpecification;
import com.qualara.vis.specification.VisualizationSpecification;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpecificationActionFactory {

	public static SpecificationAction[] getActions(InputStream xmlActions, VisualizationSpecification spec, Visualization vis)
			throws VisualizationException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(xmlActions).getDocumentElement();
		} catch (Exception e) {
			throw new VisualizationException("Cannot read the actions", e);
		}
		List<SpecificationAction> actions = new ArrayList<SpecificationAction>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("action")) {
				String name = ((Element) n).getAttribute("name");
				Map<String, String> parameters = new HashMap<String, String>();
				NodeList list = ((Element) n).getElementsByTagName("parameter");
				for (int i = 0; i < list.getLength(); i++) {
					parameters.put(((Element) list.item(i)).getAttribute("name"), ((Element) list.item(i)).getAttribute("value"));
				}
				if (name.equals("facet.MoveFacetDimensionAction") || name.equals("facet.SetLayerValuesAction")
						|| name.equals("facet.FlipFacetingAction")) {
					actions.add(new TableAction(name, parameters));
				}
			}
		}
		return actions.toArray(new SpecificationAction[0]);
	}

	/** One pivot action on every table of a specification. */
	private static class TableAction extends SpecificationAction {

		private final String i_name;
		private final Map<String, String> i_parameters;

		TableAction(String name, Map<String, String> parameters) {
			i_name = name;
			i_parameters = parameters;
		}

		@Override
		public void modify(VisualizationSpecification spec) throws VisualizationException {
			for (PivotTableSpecification node : (PivotTableSpecification[]) spec.findDescendantsOfType(PivotTableSpecification.class)) {
				LightPivotTable table = node.open();
				try {
					long handle = table.getTableHandle();
					if (i_name.equals("facet.MoveFacetDimensionAction")) {
						PivotTable.Pivot(handle, number("fromTarget"), number("fromPosition"), number("toTarget"), number("toPosition"));
					} else if (i_name.equals("facet.FlipFacetingAction")) {
						int rows = PivotTable.GetRowDimensions(handle).length;
						for (int i = rows - 1; i >= 0; i--) {
							PivotTable.Pivot(handle, 2, i, 1, 0);
						}
						for (int i = PivotTable.GetColumnDimensions(handle).length - 1; i >= rows; i--) {
							PivotTable.Pivot(handle, 1, i, 2, 0);
						}
					} else {
						setLayer(table, i_parameters.get("variableIds"), i_parameters.get("categories"));
					}
					table.reloadTable();
					node.save(table);
				} finally {
					table.destroy();
				}
			}
		}

		private int number(String name) {
			return Integer.parseInt(i_parameters.get(name));
		}

		/** Shows the layer whose category of the named layer dimension is the given one, the others kept. */
		private static void setLayer(LightPivotTable table, String dimension, String category) {
			CellData[] cells = table.getCurrentLayer().getLayerCells();
			StringBuilder title = new StringBuilder();
			for (int i = 0; i + 1 < cells.length; i += 2) {
				boolean named = cells[i].getCellText().equals(dimension) && category != null;
				title.append(i > 0 ? " " : "").append(cells[i].getCellText()).append(' ')
						.append(named ? category.trim() : cells[i + 1].getCellText());
			}
			int layer = table.getAllLayerTitles().indexOf(title.toString());
			if (layer >= 0) {
				table.setCurrentLayerIndex(layer);
			}
		}
	}
}
