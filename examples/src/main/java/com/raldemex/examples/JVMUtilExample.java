/*
 * Exercises JVMUtil. It registers three named shutdown hooks and removes one, then prints the head
 * and tail of a stack trace string. It builds a class loader from the argument paths and prints
 * its class path, then prints the manifest version and the memory figures sorted by name. Finally
 * it calls System.exit after disableSystemExit and prints any SecurityException.
 */
package com.raldemex.examples;

import com.raldemex.util.JVMUtil;

import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;

/**
 * Uses the JVMUtil calls of the utility library; runs against either release (10.5 or 10.11),
 * whichever jar is on the class path.
 * <p>
 * Arguments: paths for the class loader (optional).
 */
public class JVMUtilExample {
	public static void main(String[] args) throws Exception {
		JVMUtil.addShutdownHook(new Runnable() {
			public void run() { System.out.println("shutdown hook 1 ran"); }
		}, "example hook 1");
		Runnable removed = new Runnable() {
			public void run() { System.out.println("removed hook ran (should not happen)"); }
		};
		JVMUtil.addShutdownHook(removed, "removed hook");
		JVMUtil.addShutdownHook(new Runnable() {
			public void run() { System.out.println("shutdown hook 2 ran"); }
		}, "example hook 2");
		// Removal is by the same Runnable instance, which is why it is kept in a variable.
		JVMUtil.removeShutdownHook(removed);

		String stack = JVMUtil.getStackTraceString("  ");
		System.out.println("Stack trace (first lines):");
		String[] lines = stack.split("\n");
		for (int i = 0; i < Math.min(4, lines.length); i++) System.out.println(lines[i]);
		System.out.println(lines[lines.length - 1]);

		URLClassLoader cl = JVMUtil.createJAPIClassLoader(args);
		System.out.println("Class loader: " + JVMUtil.getClasspathDisplayStringFromClassLoader(cl));

		System.out.println("Library version (manifest): " + JVMUtil.getManifestImplementationVersion(JVMUtil.class));

		// Copying into a TreeMap sorts the entries by key.
		for (Map.Entry<String, Long> e : new TreeMap<String, Long>(JVMUtil.getJVMMemoryUsage()).entrySet()) {
			System.out.println("Memory: " + e.getKey() + " = " + e.getValue());
		}

		JVMUtil.disableSystemExit();
		try {
			// If no SecurityException is thrown, the JVM exits here with status 1 and the final
			// message never prints.
			System.exit(1);
		} catch (SecurityException e) {
			System.out.println("System.exit refused: " + e.getMessage());
		}
		System.out.println("main done; the hooks run as the JVM exits");
	}
}
