package com.raldemex.spring.strategy;

import com.raldemex.exceptions.InvalidConfigurationException;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Replaces <code>${name}</code> placeholders (also nested ones) with the named property, else the
 * system property of that name (e.g. <code>${path.separator}</code>).
 */
public class DefaultPropertySubstitutionStrategy {
	/**
	 * Unresolvable placeholders are kept by default.
	 */
	private boolean ignoreUnresolvablePlaceholders = true;

	/** If false, a placeholder that no property resolves is an error; if true it is left as it is. */
	public void setIgnoreUnresolvablePlaceholders(boolean ignoreUnresolvablePlaceholders) {
		this.ignoreUnresolvablePlaceholders = ignoreUnresolvablePlaceholders;
	}

	/**
	 * @throws InvalidConfigurationException for an unresolvable placeholder, unless those are ignored
	 */
	public String substitute(String text, final Properties properties) {
		// The final true stops the helper from throwing on a null from the resolver, so the strict
		// case depends on the resolver's own exception. A null value separator means no
		// ${name:default} form.
		PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", null, true);
		return helper.replacePlaceholders(text, name -> {
			// A loaded property wins over a system property of the same name.
			String value = properties.getProperty(name, System.getProperty(name));
			if (value == null && !ignoreUnresolvablePlaceholders) {
				throw new InvalidConfigurationException("Cannot resolve placeholder '${" + name + "}' from the .properties files or system properties");
			}
			return value;
		});
	}
}
