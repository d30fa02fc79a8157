/*
 * Checks what AbstractStoreFactory.afterPropertiesSet refuses, how the log level is normalised,
 * and that a provider system property is set only once. The factory is an anonymous subclass whose
 * createStore returns null.
 */
package com.raldemex.correlator.memstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.raldemex.exceptions.InvalidConfigurationException;

import org.junit.Test;

/** The settings every provider factory shares. */
public class AbstractStoreFactoryTest {

	/**
	 * Every factory is named s, so the expected messages name MemoryStore 's'.
	 */
	private static AbstractStoreFactory factory(String clusterName, int backupCopies) {
		AbstractStoreFactory f = new AbstractStoreFactory() {
			public AbstractStore createStore() { return null; }
		};
		f.setBeanName("s");
		f.setClusterName(clusterName);
		f.setBackupCopies(backupCopies);
		return f;
	}

	/**
	 * Returns the message of the InvalidConfigurationException that afterPropertiesSet must throw.
	 * fail() throws an AssertionError, which the catch does not take, so a factory that accepts
	 * its settings fails the test.
	 */
	private static String refusal(AbstractStoreFactory f) throws Exception {
		try {
			f.afterPropertiesSet();
			fail();
		} catch (InvalidConfigurationException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void settingsChecked() throws Exception {
		assertEquals("Distributed MemoryStore 's' has no clusterName - this is a required property", refusal(factory("", 1)));
		assertEquals("Distributed MemoryStore 's' has an invalid backupCount -1 - must be more than 0", refusal(factory("c", -1)));
		// A backup count of 0 is accepted while -1 is refused. The log level stays null until it
		// is set, and "debug" comes back as "DEBUG".
		AbstractStoreFactory f = factory("c", 0);
		f.afterPropertiesSet();
		assertNull(f.getLogLevel());
		f.setLogLevel("debug");
		assertEquals("DEBUG", f.getLogLevel());
	}

	@Test
	public void providerSystemPropertyNotOverwritten() {
		String name = "com.raldemex.test.AbstractStoreFactoryTest";
		AbstractStoreFactory f = factory("c", 1);
		f.initializeProviderSystemProperty(name, "a");
		// The second call, with value b, leaves the first value a in place.
		f.initializeProviderSystemProperty(name, "b");
		assertEquals("a", System.getProperty(name));
	}
}
