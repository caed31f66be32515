package com.qualara.peb.spd.engine;

import com.qualara.uitools.ui_builder.definition.DialogDefinition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A dialog package (.spd): a zip archive holding the dialog definition "dialog.xml" (the XML that
 * DialogDefinition.read reads), the package's properties "dialog.properties" (optional; UTF-8, in
 * the java.util.Properties format) and the parts these name: the help page (the definition's help
 * attribute), a style sheet (property stylesheet.name) and a script (property javascript.name).
 * A part's id is its entry name.
 */
public class SPDContents {

	public static final String DEFINITION = "dialog.xml";
	public static final String PROPERTIES = "dialog.properties";

	private final String i_title;
	private final Map<String, byte[]> i_parts = new HashMap<String, byte[]>();
	private final Properties i_properties = new Properties();
	private final DialogDefinition i_dialogDefinition;

	/** Reads the package; the title is its file's (the locale is not used). */
	public SPDContents(InputStream in, Locale locale, String title) throws IOException {
		i_title = title;
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (!entry.isDirectory())
				i_parts.put(pathToPartId(entry.getName()), zip.readAllBytes());
		}
		if (!i_parts.containsKey(DEFINITION))
			throw new IOException("The dialog package " + title + " has no " + DEFINITION);
		i_dialogDefinition = DialogDefinition.read(new ByteArrayInputStream(i_parts.get(DEFINITION)));
		if (i_parts.containsKey(PROPERTIES))
			i_properties.load(new InputStreamReader(new ByteArrayInputStream(i_parts.get(PROPERTIES)), StandardCharsets.UTF_8));
	}

	/** The part id of a path inside the package ("/" or "\" separated, may start with "/"); null for none. */
	public static String pathToPartId(String path) {
		String id = path == null ? "" : path.replace('\\', '/').replaceFirst("^(\\.?/)+", "");
		return id.length() > 0 ? id : null;
	}

	public String getTitle() {
		return i_title;
	}

	public DialogDefinition getDialogDefinition() {
		return i_dialogDefinition;
	}

	public boolean doesDialogDefinitionHaveSourceList() {
		return i_dialogDefinition.hasSourceList();
	}

	/** The help page's part id, or null when the definition names none. */
	public String getHelpPartName() {
		return pathToPartId(i_dialogDefinition.getHelpFileName());
	}

	/** The part's content, or null when the package has no such part. */
	public InputStream getPartStream(String partId) {
		byte[] part = i_parts.get(pathToPartId(partId));
		return part == null ? null : new ByteArrayInputStream(part);
	}

	public String getProperty(String key) {
		return i_properties.getProperty(key);
	}

	/** The package's properties; their keys and values are all strings. */
	public Properties getProperties() {
		return i_properties;
	}
}
