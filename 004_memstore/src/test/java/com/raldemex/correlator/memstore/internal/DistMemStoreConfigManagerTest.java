/*
 * Runs DistMemStoreConfigManager against temporary config directories. Each directory holds one
 * Spring XML file made from the BEANS template and one .properties file. configErrors covers a
 * missing directory, a folder with no XML files, an unresolved placeholder, an unknown bean and a
 * bean of the wrong type. classpathElementLoadsBeanClasses compiles a class into a folder and
 * loads it through the rx:classpath element.
 */
package com.raldemex.correlator.memstore.internal;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.exceptions.InvalidConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The config manager's failure paths, and the classpath element in a config file. */
public class DistMemStoreConfigManagerTest {
	/**
	 * The template declares the standard beans namespace and the rx memstore namespace with their
	 * schema locations. %s receives the test's bean elements.
	 */
	private static final String BEANS = "<beans xmlns='http://www.springframework.org/schema/beans'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rx='http://www.raldemex.com/schema/memstore'"
			+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
			+ " http://www.raldemex.com/schema/memstore http://www.raldemex.com/schema/memstore/raldemex-memstore.xsd'>%s</beans>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes both files as UTF-8 into a new folder and returns the folder path for
	 * createStoreManager.
	 */
	private String configDir(String beans, String properties) throws IOException {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "a-spring.xml").toPath(), String.format(BEANS, beans).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "a.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
		return dir.getPath();
	}

	private DistMemStoreConfigManager manager(String dir) {
		return DistMemStoreConfigManager.createStoreManager(dir, getClass().getClassLoader());
	}

	/**
	 * createStoreManager can itself throw for a bad directory or bad files. This overload returns
	 * that message, or else the one from createStore.
	 */
	private String error(String dir, String storeName) {
		try {
			return error(manager(dir), storeName);
		} catch (InvalidConfigurationException e) {
			return e.getMessage();
		}
	}

	private static String error(DistMemStoreConfigManager m, String storeName) {
		try {
			m.createStore(storeName);
			fail();
		} catch (InvalidConfigurationException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void configErrors() throws Exception {
		assertThat(error(tmp.getRoot() + "/missing", "s"), startsWith("Cannot find distributed MemoryStore configuration directory"));
		assertThat(error(tmp.newFolder().getPath(), "s"), startsWith("Cannot find any Spring XML configuration files"));
		assertEquals("Distributed MemoryStore configuration error: Cannot resolve placeholder '${nope}' from the .properties files or system properties",
				error(configDir("<bean id='${nope}' class='java.lang.String'/>", ""), "s"));

		// The placeholder resolves from a.properties, so the bean id is text. That bean is a
		// String rather than a store, so createStore refuses it by its type.
		DistMemStoreConfigManager m = manager(configDir("<bean id='${name}' class='java.lang.String'/>", "name=text"));
		assertTrue(m.containsBean("text"));
		assertEquals("Distributed store configuration error: No bean named 'other' available", error(m, "other"));
		assertThat(error(m, "text"), containsString("Bean named 'text' is expected to be of type"));
	}

	@Test
	public void classpathElementLoadsBeanClasses() throws Exception {
		File cp = tmp.newFolder();
		File probe = new File(cp, "Probe.java");
		Files.write(probe.toPath(), "public class Probe {}".getBytes(StandardCharsets.UTF_8));
		// Compiles Probe.java into the same folder with the system Java compiler; a result of 0
		// means it compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, probe.getPath()));

		String beans = "<rx:classpath path='${cp}'/><bean id='probe' class='Probe'/>";
		assertTrue(manager(configDir(beans, "cp=" + cp.getPath())).containsBean("probe"));
		// Pointing the classpath at a folder that does not exist makes the manager refuse the
		// config, naming that entry.
		assertThat(error(configDir(beans, "cp=" + cp.getPath() + "/missing"), "probe"),
				containsString("Distributed MemoryStore classpath entry '" + cp.getPath() + "/missing' does not exist"));
	}
}
