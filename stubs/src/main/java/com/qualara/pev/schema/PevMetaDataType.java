/*
 * Stand-in for the enterprise-view metadata schema: a dataset's tables (qualifiers). The stand-in
 * reads them from a dataset dictionary, a plain XML file:
 *   <dataset>
 *     <table name=".." description="..">
 *       <variable name=".." label=".." type="string|double|integer|..." level="nominal|ordinal|scale"
 *                 mrs="true (a multiple-response set)">
 *         <value id="1" label="Male"/>            (value labels)
 *         <attribute name=".." value=".."/>       (custom attributes; repeat a name for more values)
 *       </variable>
 *     </table>
 *   </dataset>
 */
package com.qualara.pev.schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.pev.schema.types.VarType;

public class PevMetaDataType {

	private final QualifierMetaType[] i_qualifiers;

	/** Reads a dataset dictionary. */
	public PevMetaDataType(InputStream in) throws IOException {
		List<QualifierMetaType> tables = new ArrayList<QualifierMetaType>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			for (Element table : children(factory.newDocumentBuilder().parse(in).getDocumentElement(), "table")) {
				QualifierMetaType qualifier = new QualifierMetaType(attr(table, "name"), attr(table, "description"));
				List<VariableMetaType> variables = new ArrayList<VariableMetaType>();
				for (Element v : children(table, "variable")) {
					variables.add(readVariable(v));
				}
				qualifier.setVariableMetaData(variables.toArray(new VariableMetaType[0]));
				tables.add(qualifier);
			}
		} catch (Exception e) {
			throw new IOException("Invalid dataset dictionary: " + e.getMessage(), e);
		}
		i_qualifiers = tables.toArray(new QualifierMetaType[0]);
	}

	public QualifierMetaType[] getQualifier() {
		return i_qualifiers;
	}

	private static VariableMetaType readVariable(Element element) {
		VariableMetaType variable = new VariableMetaType();
		variable.setName(attr(element, "name"));
		variable.setDisplayName(attr(element, "label"));
		String type = attr(element, "type");
		variable.setDataType(type == null ? null : PevDataType.valueOf(type.toUpperCase()));
		String level = attr(element, "level");
		variable.setMeasurementLevel(level == null ? null : MeasurementLevel.valueOf(level.toUpperCase()));
		if (Boolean.parseBoolean(attr(element, "mrs"))) {
			variable.setVarType(VarType.MULTIPLE_RESPONSE_SET);
		}
		List<CategoryType> categories = new ArrayList<CategoryType>();
		for (Element value : children(element, "value")) {
			categories.add(new CategoryType(attr(value, "id"), attr(value, "label")));
		}
		variable.setCategories(categories.toArray(new CategoryType[0]));
		Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();
		for (Element attribute : children(element, "attribute")) {
			attributes.computeIfAbsent(attr(attribute, "name"), k -> new ArrayList<String>()).add(attr(attribute, "value"));
		}
		for (Map.Entry<String, List<String>> attribute : attributes.entrySet()) {
			variable.addCustomAttribute(new CustomAttributesType(attribute.getKey(), attribute.getValue().toArray(new String[0])));
		}
		return variable;
	}

	private static String attr(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<Element> children(Element element, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
