/*
 * Stand-in for the visualization engine's specification: a visualization specification is its XML,
 * a <visualization> element holding a <pivotTable> (a table) or a <chart>, embedded <source>s and
 * the controllers that make a table interactive (format in the README).
 */
package com.qualara.vis.specification;

import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.specification.interaction.LayerControllerSpecification;
import com.qualara.vis.specification.interaction.PivotControllerSpecification;
import com.qualara.vis.specification.statistic.MapStatisticSpecification;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VisualizationSpecification extends Specification {

	private Locale i_locale = Locale.getDefault();

	public VisualizationSpecification(InputStream in) throws VisualizationException {
		this(parse(new InputSource(in)));
	}

	public VisualizationSpecification(Reader reader) throws VisualizationException {
		this(parse(new InputSource(reader)));
	}

	/** The element is copied into a document of its own, so later changes leave the caller's tree alone. */
	public VisualizationSpecification(Element element) throws VisualizationException {
		super(copy(element));
	}

	static Element parse(InputSource source) throws VisualizationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(source).getDocumentElement();
		} catch (Exception e) {
			throw new VisualizationException("Cannot read the specification XML", e);
		}
	}

	private static Element copy(Element element) throws VisualizationException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.importNode(element, true));
			return document.getDocumentElement();
		} catch (Exception e) {
			throw new VisualizationException("Cannot copy the specification", e);
		}
	}

	static void write(Element element, Result result) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element), result);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write the specification XML", e);
		}
	}

	/** The locale a renderer may use; this plain renderer writes numbers as the table gives them. */
	public void setLocale(Locale locale) {
		i_locale = locale;
	}

	public String toXml() {
		StringWriter writer = new StringWriter();
		writeXml(writer);
		return writer.toString();
	}

	public void writeXml(Writer writer) {
		write(i_element, new StreamResult(writer));
	}

	/** Specification nodes of the type: pivotTable, pivotController, layerController, mapStatistic elements. */
	public Specification[] findDescendantsOfType(Class<?> type) {
		List<Specification> found = new ArrayList<Specification>();
		NodeList elements = i_element.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			Specification node = null;
			switch (e.getTagName()) {
				case "pivotTable":
					node = new PivotTableSpecification(e);
					break;
				case "pivotController":
					node = new PivotControllerSpecification(e);
					break;
				case "layerController":
					node = new LayerControllerSpecification(e);
					break;
				case "mapStatistic":
					node = new MapStatisticSpecification(e);
					break;
				default:
					break;
			}
			if (type.isInstance(node)) {
				found.add(node);
			}
		}
		return found.toArray((Specification[]) Array.newInstance(type, 0));
	}

	/** There are no listeners on a specification in this stand-in, so the event goes nowhere. */
	public void fireSpecificationChangedEvent(SpecificationChangeEvent event) {
	}
}
