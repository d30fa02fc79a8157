package com.galletro.caf.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats the messages of a resource bundle by key, filling their {0}... placeholders with
 * MessageFormat.
 */
public class MessageFormatter {

	/**
	 * Returns the message stored under the key in the named bundle, with the arguments filled in.
	 * 
	 * @param locale
	 *            the locale of the bundle, or null for the default locale
	 * @param key
	 *            the message key
	 * @param args
	 *            the placeholder values, may be null
	 * @param bundleName
	 *            the base name of the resource bundle
	 * @return the formatted message
	 */
	public static String formatMessage(Locale locale, String key, Object[] args, String bundleName) {
		// ResourceBundle caches the bundles it loads, so repeated calls do not read the files
		// again.
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName,
				locale == null ? Locale.getDefault() : locale);
		// MessageFormat treats a single quote as quoting, so messages need '' for an apostrophe. A
		// missing key throws MissingResourceException.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
