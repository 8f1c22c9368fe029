package com.valdalor.appserver.servlet;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Chooses the locale in which a request is answered.
 */
public class Localization
{
	/**
	 * The locales the application is written in; the first is the default.
	 */
	private static final Locale[] SUPPORTED_LOCALES = { Locale.ENGLISH };

	/**
	 * Returns the supported locale that best matches the request's
	 * Accept-Language header, or the default locale if none matches.
	 */
	public static Locale getPreferredSupportedLocaleFromRequest(ServletContext context,
		HttpServletRequest request)
	{
		// getLocales() lists the client's locales in order of preference.
		for (Enumeration<Locale> locales = request.getLocales(); locales.hasMoreElements();)
		{
			final Locale locale = locales.nextElement();
			for (Locale supportedLocale : SUPPORTED_LOCALES)
			{
				if (supportedLocale.getLanguage().equals(locale.getLanguage()))
				{
					return supportedLocale;
				}
			}
		}
		return SUPPORTED_LOCALES[0];
	}
}
