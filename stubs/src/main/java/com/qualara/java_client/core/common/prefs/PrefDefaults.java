/*
 * Stand-in for the statistics client's preference defaults: the viewer's text output font.
 */
package com.qualara.java_client.core.common.prefs;

public class PrefDefaults {

	public static final String DEF_VIEWER_TEXT_OUTPUT_FONT_FAMILY = "Monospaced";

	public static final int DEF_VIEWER_TEXT_OUTPUT_FONT_SIZE = 10;
}
