/*
 * Stand-in for the platform's translated strings: looks a key up in the project's strings bundle
 * (com/qualara/peb/strings.properties) for a locale, and answers the key itself when it is missing.
 */
package com.qualara.language;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nText {

	public static final String BUNDLE = "com.qualara.peb.strings";

	private final Locale i_locale;
	private final ResourceBundle i_bundle;

	I18nText(Locale locale) {
		i_locale = locale;
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(BUNDLE, locale);
		} catch (MissingResourceException e) {
			bundle = null;
		}
		i_bundle = bundle;
	}

	public String get(String key) {
		if (i_bundle != null && key != null && i_bundle.containsKey(key)) {
			return i_bundle.getString(key);
		}
		return key;
	}

	public Locale getLocale() {
		return i_locale;
	}
}
