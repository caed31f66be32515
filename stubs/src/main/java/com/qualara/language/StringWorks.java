/*
 * Stand-in for the platform's translation service: the strings for a locale or a request's locale.
 */
package com.qualara.language;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class StringWorks {

	public static I18nText getI18nText(Locale locale) {
		return new I18nText(locale != null ? locale : Locale.getDefault());
	}

	public static I18nText getI18nText(HttpServletRequest request) {
		return getI18nText(request.getLocale());
	}
}
