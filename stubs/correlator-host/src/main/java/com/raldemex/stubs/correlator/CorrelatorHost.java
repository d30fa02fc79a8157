package com.raldemex.stubs.correlator;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the correlator host (not shipped): makes CorrelatorInterface.sendEventTo ready as
 * the host would, by loading the native library libcorrelatorhost.so built from
 * src/main/c/correlatorhost.c, and records and prints every event that reaches a context.
 * Load it from the class loader that loads the MemoryStore classes, since natives bind per loader.
 */
public final class CorrelatorHost {
	private static final String LIBRARY = "libcorrelatorhost.so";
	private static final Map<Long, List<String>> EVENTS = new HashMap<Long, List<String>>();
	private static boolean loaded = false;

	private CorrelatorHost() {}

	/** Loads the native library once; from a jar it is copied to a temporary file first. */
	public static synchronized void load() throws Exception {
		if (loaded) return;
		URL url = CorrelatorHost.class.getResource("/" + LIBRARY);
		File lib;
		if ("file".equals(url.getProtocol())) {
			lib = new File(url.toURI());
		} else {
			lib = File.createTempFile("correlatorhost", ".so");
			lib.deleteOnExit();
			try (InputStream in = url.openStream()) {
				Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.load(lib.getAbsolutePath());
		loaded = true;
	}

	/** Called from the native sendEventTo for each event sent to a context. */
	static synchronized void deliver(String eventText, long contextId) {
		System.out.println("Correlator context " + contextId + " received: " + eventText);
		EVENTS.computeIfAbsent(contextId, k -> new ArrayList<String>()).add(eventText);
	}

	/** The events that the context received so far, in order. */
	public static synchronized List<String> received(long contextId) {
		return new ArrayList<String>(EVENTS.getOrDefault(contextId, new ArrayList<String>()));
	}
}
