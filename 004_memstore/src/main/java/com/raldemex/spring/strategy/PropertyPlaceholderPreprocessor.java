package com.raldemex.spring.strategy;

import com.raldemex.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Fills the <code>${name}</code> placeholders of a config file from the given .properties files,
 * through a substitution strategy; a file later in the list overrides an earlier one.
 */
public class PropertyPlaceholderPreprocessor implements StrategyProcessor {
	/**
	 * All files load into this one object, so a key in a later file overwrites an earlier one.
	 */
	private final Properties properties = new Properties();
	private final DefaultPropertySubstitutionStrategy strategy;

	public PropertyPlaceholderPreprocessor(URL[] propertiesUrls, DefaultPropertySubstitutionStrategy strategy) {
		this.strategy = strategy;
		for (URL url : propertiesUrls) {
			// The files are read once here, so later edits to them are not seen. Properties.load
			// reads the stream as ISO-8859-1.
			try (InputStream in = url.openStream()) {
				properties.load(in);
			} catch (IOException e) {
				// One unreadable URL aborts construction.
				throw ExceptionUtil.propagateException(e);
			}
		}
	}

	public String process(String resourceText) {
		return strategy.substitute(resourceText, properties);
	}
}
