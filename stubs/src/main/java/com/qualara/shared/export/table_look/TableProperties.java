/*
 * Stand-in for the export library's table look: an element (the item's table properties) holding
 * <area type=".." .../> elements, as in a pivot table's <look>. Applying it to a table
 * specification puts each area into the table's look, replacing the area of the same type.
 */
package com.qualara.shared.export.table_look;

import com.qualara.vis.specification.PivotTableSpecification;
import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.VisualizationSpecification;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableProperties {

	private final Element i_tableProperties;

	public TableProperties(Element tableProperties) {
		i_tableProperties = tableProperties;
	}

	public void applyTableLook(VisualizationSpecification spec) {
		NodeList areas = i_tableProperties.getElementsByTagName("area");
		for (Specification node : spec.findDescendantsOfType(PivotTableSpecification.class)) {
			Element table = node.getElement();
			NodeList looks = table.getElementsByTagName("look");
			Element look = looks.getLength() > 0 ? (Element) looks.item(0) : (Element) table.appendChild(table.getOwnerDocument().createElement("look"));
			for (int i = 0; i < areas.getLength(); i++) {
				Element area = (Element) areas.item(i);
				NodeList old = look.getElementsByTagName("area");
				for (int j = old.getLength() - 1; j >= 0; j--) {
					if (((Element) old.item(j)).getAttribute("type").equals(area.getAttribute("type"))) {
						look.removeChild(old.item(j));
					}
				}
				look.appendChild(table.getOwnerDocument().importNode(area, true));
			}
		}
	}
}
