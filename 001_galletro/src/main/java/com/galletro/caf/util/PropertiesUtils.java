package com.galletro.caf.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Loads properties files found under one resource name on every root of a class path.
 */
public class PropertiesUtils {

	/**
	 * Loads every copy of the resource into one Properties; a later copy overrides the keys of an
	 * earlier one.
	 */
	public static Properties loadAllProperties(String resourceName, ClassLoader classLoader) throws IOException {
		Properties properties = new Properties();
		for (Properties p : loadAllPropertiesAsList(resourceName, classLoader)) {
			// Added in class path order, so the last copy wins for a key that is in several
			// copies.
			properties.putAll(p);
		}
		return properties;
	}

	/**
	 * Loads every copy of the resource, one Properties per copy, in class path order. No copy
	 * gives an empty list.
	 */
	public static List<Properties> loadAllPropertiesAsList(String resourceName, ClassLoader classLoader)
			throws IOException {
		List<Properties> list = new ArrayList<Properties>();
		Enumeration<URL> urls = (classLoader != null ? classLoader : ClassUtils.getDefaultClassLoader())
				.getResources(resourceName);
		while (urls.hasMoreElements()) {
			Properties p = new Properties();
			try (InputStream in = urls.nextElement().openStream()) {
				// Properties.load on a stream reads ISO-8859-1. A copy that cannot be read throws
				// and ends the whole load.
				p.load(in);
			}
			list.add(p);
		}
		return list;
	}
}
