package com.qualara.peb.spd.util;

import java.util.Locale;

public class LanguageUtil
{
	static final String COPYRIGHT = "Copyright SPSS Inc. 2000, 2009";

	private static final String CONJUNCTION = "_";
	
	// Special casing for Chinese, which gets language and country (e.g. zh_CN, zh_TW)
	// Note that all of the other countries get the same language string treatment as English, French...
	private static final String LANGUAGE_ZH = "zh";
	
	/**
	 * Only Chinese keeps the country: Locale("zh","TW") gives "zh_TW", while Locale.FRANCE gives
	 * "fr".
	 */
	public static String getLanguageOption(Locale locale)
	{
		if (LANGUAGE_ZH.equals(locale.getLanguage()))
		{
			return LanguageUtil.getSyntaxLocale(locale);
		}
		else
		{
			return locale.getLanguage();
		}
	}
	
	/**
	 * A locale with no country yields a trailing underscore, e.g. "zh_".
	 */
	public static String getSyntaxLocale(Locale locale)
	{
		return locale.getLanguage() + CONJUNCTION + locale.getCountry(); 
		
	}
}
