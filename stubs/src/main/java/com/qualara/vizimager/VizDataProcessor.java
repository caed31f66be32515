/*
 * Stand-in for the chart engine's data reader: an item's binary data entry (*_tableData.bin) is
 * UTF-8 XML, <dataSources> holding <source name="..."> elements, each with its <variable name=".."/>
 * list and <row><value>..</value>...</row> rows (format in the README).
 */
package com.qualara.vizimager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VizDataProcessor {

	private final List<VizDataSource> i_sources = new ArrayList<VizDataSource>();

	public VizDataProcessor() {
	}

	public void readDataSources(ByteBuffer data) throws IOException {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read the data sources", e);
		}
		NodeList sources = root.getElementsByTagName("source");
		for (int i = 0; i < sources.getLength(); i++) {
			i_sources.add(new VizDataSource((Element) sources.item(i)));
		}
	}

	public Collection<VizDataSource> getSources() {
		return i_sources;
	}
}
