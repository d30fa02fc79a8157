package com.raldemex.spring;

import com.raldemex.spring.strategy.StrategyProcessor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

/**
 * A Spring XML application context whose config files are each passed through a
 * {@link StrategyProcessor} (e.g. placeholder substitution) before Spring reads them.
 */
public class RaldemexSpringXmlContext extends FileSystemXmlApplicationContext {
	private final StrategyProcessor strategyProcessor;

	/** Loads the config files (Spring resource locations) and refreshes the context. */
	public RaldemexSpringXmlContext(String[] configLocations, StrategyProcessor strategyProcessor) throws BeansException {
		// refresh is false because refresh calls loadBeanDefinitions, which needs
		// strategyProcessor, and that field is not assigned yet.
		super(configLocations, false, null);
		this.strategyProcessor = strategyProcessor;
		// Loading happens only now that the processor is set.
		refresh();
	}

	@Override
	protected void loadBeanDefinitions(XmlBeanDefinitionReader reader) throws BeansException, IOException {
		for (String location : getConfigLocations()) {
			// A location may match several resources; each one is processed and loaded on its own,
			// in the order returned.
			for (final Resource resource : getResources(location)) {
				// The text is read as UTF-8 and encoded back as UTF-8, so Spring gets exactly the
				// characters the processor returned.
				String text = FileCopyUtils.copyToString(new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8));
				byte[] processed = strategyProcessor.process(text).getBytes(StandardCharsets.UTF_8);
				// Keeps the file's own description, so errors name the file.
				reader.loadBeanDefinitions(new ByteArrayResource(processed) {
					@Override
					public String getDescription() {
						return resource.getDescription();
					}
				});
			}
		}
	}
}
