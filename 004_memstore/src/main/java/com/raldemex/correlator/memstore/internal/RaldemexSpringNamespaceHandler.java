/*
 * Registers a parser for the "classpath" element in Spring XML, labelled for the Distributed
 * MemoryStore.
 */
package com.raldemex.correlator.memstore.internal;

import com.raldemex.spring.nshandlers.ClasspathElementParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class RaldemexSpringNamespaceHandler extends NamespaceHandlerSupport {
	public void init() {
		registerBeanDefinitionParser("classpath", new ClasspathElementParser("Distributed MemoryStore"));
	}
}
