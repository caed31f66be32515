/*
 * Stand-in for the visualization engine's action that embeds data sources in a specification: each
 * source's <source> element is copied into the specification, replacing one of the same name.
 */
package com.qualara.vis.action.source;

import com.qualara.vis.Source;
import com.qualara.vis.action.SpecificationAction;
import com.qualara.vis.specification.VisualizationSpecification;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConvertToEmbeddedAction extends SpecificationAction {

	private final Collection<? extends Source> i_sources;

	public ConvertToEmbeddedAction(Collection<? extends Source> sources) {
		i_sources = sources;
	}

	@Override
	public void modify(VisualizationSpecification spec) {
		Element root = spec.getElement();
		for (Source source : i_sources) {
			String name = source.getElement().getAttribute("name");
			NodeList embedded = root.getElementsByTagName("source");
			for (int i = embedded.getLength() - 1; i >= 0; i--) {
				Element old = (Element) embedded.item(i);
				if (old.getAttribute("name").equals(name)) {
					old.getParentNode().removeChild(old);
				}
			}
			Node copy = root.getOwnerDocument().importNode(source.getElement(), true);
			root.appendChild(copy);
		}
	}
}
