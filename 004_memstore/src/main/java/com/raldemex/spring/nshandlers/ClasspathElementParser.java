package com.raldemex.spring.nshandlers;

import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.ExceptionUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinitionReader;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Parses the <code>classpath</code> element, e.g.
 * <code>&lt;classpath path="lib/a.jar${path.separator}lib/classes"/&gt;</code>: the bean classes of
 * the definitions that follow it load from those jars and folders, then from the class loader
 * that loaded them before.
 */
public class ClasspathElementParser implements BeanDefinitionParser {
	private final String displayName;

	/** @param displayName what the configuration is for, named in error messages */
	public ClasspathElementParser(String displayName) {
		this.displayName = displayName;
	}

	public BeanDefinition parse(Element element, ParserContext parserContext) {
		// Tokens are trimmed and empty ones dropped, so a missing or empty path attribute gives no
		// entries and only swaps in a loader with no URLs.
		String[] entries = StringUtils.tokenizeToStringArray(element.getAttribute("path"), File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// A relative entry resolves against the working directory, and the message names the
			// absolute path.
			File f = new File(entries[i]).getAbsoluteFile();
			// The check runs while the config is parsed, so a wrong entry fails the load instead
			// of the later class lookup.
			if (!f.exists()) {
				throw new InvalidConfigurationException(displayName + " classpath entry '" + f.getPath() + "' does not exist");
			}
			try {
				urls[i] = f.toURI().toURL();
			} catch (MalformedURLException e) {
				throw ExceptionUtil.propagateException(e);
			}
		}
		AbstractBeanDefinitionReader reader = parserContext.getReaderContext().getReader();
		ClassLoader parent = reader.getBeanClassLoader();
		// The reader may have no bean class loader of its own, so the resource loader's one is the
		// parent.
		if (parent == null) parent = parserContext.getReaderContext().getResourceLoader().getClassLoader();
		// Only definitions read after this element use the new loader; a second classpath element
		// wraps this one.
		reader.setBeanClassLoader(new URLClassLoader(urls, parent));
		// The element defines no bean itself.
		return null;
	}
}
