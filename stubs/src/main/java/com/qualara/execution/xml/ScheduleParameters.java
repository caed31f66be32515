/*
 * Stand-in for the process platform's schedule parameters, the XML a credential resource holds:
 * <scheduleParameters><node><nodeItem><simple objectType="credentials.username">name</simple>
 * </nodeItem>...<nodeItem><password encrypted="true">...</password></nodeItem></node></scheduleParameters>
 */
package com.qualara.execution.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ScheduleParameters {

	private Node[] i_nodes;

	public static ScheduleParameters unmarshalScheduleParameters(Reader reader)
			throws IOException, SAXException, ParserConfigurationException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader))
				.getDocumentElement();
		List<Node> nodes = new ArrayList<Node>();
		for (Element node : children(root, "node")) {
			List<NodeItem> items = new ArrayList<NodeItem>();
			for (Element item : children(node, "nodeItem")) {
				List<Element> simple = children(item, "simple");
				List<Element> password = children(item, "password");
				items.add(new NodeItem(
						simple.isEmpty() ? null
								: new Simple(simple.get(0).getAttribute("objectType"), simple.get(0).getTextContent()),
						password.isEmpty() ? null
								: new Password(password.get(0).getTextContent(),
										"true".equals(password.get(0).getAttribute("encrypted")))));
			}
			nodes.add(new Node(items.toArray(new NodeItem[0])));
		}
		ScheduleParameters parameters = new ScheduleParameters();
		parameters.i_nodes = nodes.toArray(new Node[0]);
		return parameters;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	public Node[] getNode() {
		return i_nodes;
	}
}
