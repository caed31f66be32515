/*
 * Stand-in for the visualization engine's writer: a table as HTML, a chart as a PNG. The chart is
 * a bar chart of the <chart> element's value variable by its category variable, read from the
 * data source it names (a source added to the visualization, else one embedded in the
 * specification).
 */
package com.qualara.vis.util;

import com.qualara.vis.Source;
import com.qualara.vis.Visualization;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.processors.html.HTMLTableProcessor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VizWriter {

	public VizWriter() {
	}

	public void writeHtmlTable(Visualization vis, OutputStream out) throws VisualizationException {
		vis.runProcessor(new HTMLTableProcessor(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
	}

	public void writePNGFile(Visualization vis, OutputStream out) throws VisualizationException, IOException {
		Element chart = (Element) vis.getSpecification().getElement().getElementsByTagName("chart").item(0);
		if (chart == null) {
			throw new VisualizationException("The specification holds no chart");
		}
		Element source = source(vis, chart.getAttribute("source"));
		List<String> labels = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		List<Double> values = new ArrayList<Double>();
		if (source != null) {
			int category = column(source, chart.getAttribute("category"));
			int value = column(source, chart.getAttribute("value"));
			NodeList rows = source.getElementsByTagName("row");
			for (int i = 0; i < rows.getLength(); i++) {
				NodeList cells = ((Element) rows.item(i)).getElementsByTagName("value");
				labels.add(cells.item(category).getTextContent());
				texts.add(cells.item(value).getTextContent().trim());
				values.add(Double.parseDouble(texts.get(i)));
			}
		}
		int width = attribute(chart, "width", 400);
		int height = attribute(chart, "height", 300);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.drawString(chart.getAttribute("title"), 10, 20);
		int left = 40, top = 40, bottom = height - 30, plotWidth = width - left - 20;
		g.drawLine(left, top, left, bottom);
		g.drawLine(left, bottom, left + plotWidth, bottom);
		double max = 0;
		for (double v : values) {
			max = Math.max(max, v);
		}
		for (int i = 0; i < values.size(); i++) {
			int slot = plotWidth / values.size();
			int barHeight = max > 0 ? (int) Math.round(Math.max(0, values.get(i)) / max * (bottom - top)) : 0;
			int x = left + i * slot + slot / 5;
			g.setColor(new Color(0x4682B4));
			g.fillRect(x, bottom - barHeight, slot * 3 / 5, barHeight);
			g.setColor(Color.BLACK);
			g.drawString(labels.get(i), x, bottom + 15);
			g.drawString(texts.get(i), x, bottom - barHeight - 3);
		}
		g.dispose();
		ImageIO.write(image, "png", out);
	}

	private static Element source(Visualization vis, String name) {
		for (Source source : vis.getUserSources()) {
			if (source.getElement().getAttribute("name").equals(name)) {
				return source.getElement();
			}
		}
		NodeList embedded = vis.getSpecification().getElement().getElementsByTagName("source");
		for (int i = 0; i < embedded.getLength(); i++) {
			if (((Element) embedded.item(i)).getAttribute("name").equals(name)) {
				return (Element) embedded.item(i);
			}
		}
		return null;
	}

	/** The index of the named variable among the source's variables. */
	private static int column(Element source, String variable) throws VisualizationException {
		NodeList variables = source.getElementsByTagName("variable");
		for (int i = 0; i < variables.getLength(); i++) {
			if (((Element) variables.item(i)).getAttribute("name").equals(variable)) {
				return i;
			}
		}
		throw new VisualizationException("The data source has no variable " + variable);
	}

	private static int attribute(Element e, String name, int fallback) {
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : fallback;
	}
}
