/*
 * Stand-in for the dialog library's definition model: a dialog, read from a plain XML definition:
 *   <dialog title=".." help="path of the help part in the package">
 *     <syntax>template with %%controlId%% placeholders (see CDSyntaxGenerator)</syntax>
 *     <panel> controls: checkbox, checkgroup, itemgroup, combobox, listbox, edit, radiogroup,
 *             static, sourcelist, targetlist, subdialog, filebrowser (see each *Definition) </panel>
 *   </dialog>
 * The first panel is the current one.
 */
package com.qualara.uitools.ui_builder.definition;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DialogDefinition {

	private final String i_dialogTitle;
	private final String i_helpFileName;
	private final String i_syntax;
	private final LinkedList<PanelDefinition> i_panels = new LinkedList<PanelDefinition>();

	DialogDefinition(Element element) {
		i_dialogTitle = PanelElementDefinition.attr(element, "title", "");
		i_helpFileName = PanelElementDefinition.attr(element, "help", null);
		List<Element> syntax = PanelElementDefinition.children(element, "syntax");
		i_syntax = syntax.isEmpty() ? "" : syntax.get(0).getTextContent();
		for (Element panel : PanelElementDefinition.children(element, "panel")) {
			i_panels.add(new PanelDefinition(panel));
		}
		if (i_panels.isEmpty()) {
			throw new IllegalArgumentException("A dialog needs a panel: " + i_dialogTitle);
		}
	}

	/** Reads a dialog definition document. */
	public static DialogDefinition read(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new DialogDefinition(factory.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
			throw new IOException("Invalid dialog definition: " + e.getMessage(), e);
		}
	}

	public String getDialogTitle() {
		return i_dialogTitle;
	}

	/** The help part's path in the dialog package, or null. */
	public String getHelpFileName() {
		return i_helpFileName;
	}

	public String getSyntax() {
		return i_syntax;
	}

	public LinkedList<PanelDefinition> getPanels() {
		return i_panels;
	}

	public PanelDefinition getCurrentPanel() {
		return i_panels.getFirst();
	}

	public boolean hasSourceList() {
		for (PanelDefinition panel : i_panels) {
			if (panel.hasSourceList()) {
				return true;
			}
		}
		return false;
	}
}
