package com.qualara.peb.svws.engine;

import com.qualara.peb.svws.util.PagedIOStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed output document (.spw): a zip archive whose entry "manifest.xml" lists the items in
 * document order and the viewer properties, and names the other entries the items read.
 * <pre>
 * &lt;document&gt;
 *   &lt;viewerProperties allowDownload="false" showLogs="true"/&gt;
 *   &lt;item type="text" label="Log" level="1" visible="true" markup="entry" data="entry"
 *         tableId="7" dataMap="entry" refMap="entry" dataMapURI="uri" refMapURI="uri"&gt;
 *     &lt;markup&gt;inline markup&lt;/markup&gt; &lt;vizml&gt;&lt;visualization .../&gt;&lt;/vizml&gt;
 *     &lt;tableProperties .../&gt;
 *   &lt;/item&gt;
 * &lt;/document&gt;
 * </pre>
 * The type is one of the SVWSDataItem.DataType names; an item's part id is its position.
 */
public class SVWSData
{
	public static final String MANIFEST = "manifest.xml";

	private PagedIOStream i_pios;
	private SVWSDataItem[] i_items;
	private Properties i_viewerProperties = new Properties();

	public SVWSData(InputStream in) throws Exception
	{
		i_pios = new PagedIOStream(in);
		Element manifest = readManifest();
		ArrayList<SVWSDataItem> items = new ArrayList<SVWSDataItem>();
		NodeList children = manifest.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element elem = (Element) node;
			if (elem.getTagName().equals("viewerProperties"))
			{
				for (int a = 0; a < elem.getAttributes().getLength(); a++)
				{
					Node attr = elem.getAttributes().item(a);
					i_viewerProperties.setProperty(attr.getNodeName(), attr.getNodeValue());
				}
			}
			else if (elem.getTagName().equals("item"))
			{
				items.add(createItem(elem, items.size()));
			}
		}
		i_items = items.toArray(new SVWSDataItem[items.size()]);
	}

	private Element readManifest() throws Exception
	{
		ZipInputStream zis = new ZipInputStream(i_pios.getInputStream());
		try
		{
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				if (entry.getName().equals(MANIFEST))
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new NonClosingStream(zis)))
							.getDocumentElement();
				}
			}
		}
		finally
		{
			zis.close();
		}
		throw new IOException("The output document has no " + MANIFEST);
	}

	private SVWSDataItem createItem(Element elem, int partID) throws Exception
	{
		SVWSDataItem.DataType type = SVWSDataItem.DataType.valueOf(elem.getAttribute("type"));
		String label = elem.getAttribute("label");
		int level = Integer.parseInt(attribute(elem, "level", "1"));
		boolean visible = Boolean.parseBoolean(attribute(elem, "visible", "true"));
		String markupEntry = attribute(elem, "markup", null);
		String dataEntry = attribute(elem, "data", null);
		Element tableProperties = child(elem, "tableProperties");
		Element vizml = child(elem, "vizml");
		SVWSDataItem item;
		if (vizml != null && child(vizml, null) != null)
		{
			item = new SVWSDataItem(i_pios, label, level, partID, type, markupEntry, dataEntry, tableProperties,
					visible, child(vizml, null));
		}
		else
		{
			Element markup = child(elem, "markup");
			item = new SVWSDataItem(i_pios, label, level, partID, type, markupEntry,
					markup == null ? null : markup.getTextContent(), dataEntry, tableProperties, visible,
					attribute(elem, "tableId", null));
		}
		item.setDataMapPath(attribute(elem, "dataMap", null));
		item.setRefMapPath(attribute(elem, "refMap", null));
		item.setDataMapURI(attribute(elem, "dataMapURI", null));
		item.setRefMapURI(attribute(elem, "refMapURI", null));
		return item;
	}

	private static String attribute(Element elem, String name, String defaultValue)
	{
		return elem.hasAttribute(name) ? elem.getAttribute(name) : defaultValue;
	}

	/** The first child element with the given tag name, or the first child element for null. */
	private static Element child(Element elem, String tagName)
	{
		for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && (tagName == null || ((Element) node).getTagName().equals(tagName)))
				return (Element) node;
		}
		return null;
	}

	public SVWSDataItem[] getAllDataItems()
	{
		return i_items;
	}

	/** @return the item whose part id (position) is given, or null outside the document */
	public SVWSDataItem getDataItem(int partId)
	{
		if (partId < 0 || partId >= i_items.length)
			return null;
		return i_items[partId];
	}

	public Properties getViewerProperties()
	{
		return i_viewerProperties;
	}

	public PagedIOStream getSPWPagedIOStream()
	{
		return i_pios;
	}

	public void dispose()
	{
		for (SVWSDataItem item : i_items)
			item.dispose();
		i_pios.close();
	}

	/** Keeps the XML parser from closing the zip stream it reads the manifest from. */
	private static class NonClosingStream extends java.io.FilterInputStream
	{
		NonClosingStream(InputStream in)
		{
			super(in);
		}

		@Override
		public void close()
		{
		}
	}
}
