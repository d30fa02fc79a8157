/*
 * Tests JVMUtil inside this JVM: the stack dump with deadlock detection and version line, the
 * class loader built from path strings and its classpath text, manifest version lookup, and the
 * memory figures map. compileHello compiles a one-class source with the system Java compiler into
 * a fresh temporary folder, which the TemporaryFolder rule deletes after each test.
 */
package com.raldemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JVMUtilTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Compiles class Hello into dir and returns dir. */
	private File compileHello() throws IOException {
		File dir = tmp.newFolder();
		File src = new File(dir, "Hello.java");
		Files.write(src.toPath(), "public class Hello { public String toString() { return \"hi\"; } }".getBytes(StandardCharsets.UTF_8));
		// getSystemJavaCompiler needs a JDK, and run returns 0 only when compilation succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		return dir;
	}

	@Test
	public void stackTraceListsDeadlocksFirstThenMainAndEndsWithVersion() throws Exception {
		final Object a = new Object(), b = new Object();
		final CountDownLatch bothLocked = new CountDownLatch(2);
		// Two threads take the same two locks in opposite order. The latch makes each hold its
		// first lock before either tries its second, so they always deadlock. Being daemons, they
		// do not keep the JVM alive.
		for (final Object[] locks : new Object[][] {{a, b}, {b, a}}) {
			Thread t = new Thread("deadlocked") {
				public void run() {
					synchronized (locks[0]) {
						bothLocked.countDown();
						try { bothLocked.await(); } catch (InterruptedException e) { return; }
						synchronized (locks[1]) { }
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
		bothLocked.await();
		String s = null;
		// Deadlock detection may lag the threads blocking, so the dump is retried every 20 ms, up
		// to 50 times, about one second in all.
		for (int i = 0; i < 50 && (s == null || !s.contains("deadlock")); i++) {
			Thread.sleep(20);
			s = JVMUtil.getStackTraceString("> ");
		}
		assertTrue(s, s.startsWith("> === Monitor deadlock detected between the following threads: ==="));
		// The deadlock section ends with a blank line, and the thread list after it must start
		// with main.
		String threads = s.substring(s.indexOf("\n\n") + 2);
		assertTrue(threads, threads.startsWith("> \"main\""));
		assertTrue(s, s.contains("JVMUtilTest.stackTraceListsDeadlocksFirstThenMainAndEndsWithVersion"));
		// The regex requires the product version line to be the very end of the dump.
		assertTrue(s, s.matches("(?s).*=== Raldemex product version: rel/10\\.\\d+\\.3\\.x@\\d+ ===$"));
	}

	@Test
	public void classLoaderLoadsFromGivenPathsAndDisplaysThem() throws Exception {
		File dir = compileHello();
		String missing = new File(dir, "missing.jar").getPath();
		// One real folder and one path that does not exist. The loader takes both, and only the
		// display marks the second with a warning.
		URLClassLoader cl = JVMUtil.createJAPIClassLoader(new String[] {dir.getPath(), missing});
		Object hello = cl.loadClass("Hello").getDeclaredConstructor().newInstance();
		assertEquals("hi", hello.toString());
		assertEquals("classpath with 2 entries:\n\t" + dir.toURI().toURL() + "\n\t"
				+ new File(missing).toURI().toURL() + " (warning: path does not exist)",
				JVMUtil.getClasspathDisplayStringFromClassLoader(cl));
		// An empty path array and a null loader give two different placeholder texts.
		assertEquals("<classpath is empty>", JVMUtil.getClasspathDisplayStringFromClassLoader(JVMUtil.createJAPIClassLoader(new String[0])));
		assertEquals("<no classpath specified>", JVMUtil.getClasspathDisplayStringFromClassLoader(null));
	}

	@Test
	public void manifestVersionFromImplementationVersionElseBundleVersion() throws Exception {
		// JUnit's own jar carries an Implementation-Version in its manifest.
		assertEquals("4.13.2", JVMUtil.getManifestImplementationVersion(Test.class));

		File dir = compileHello();
		File jar = new File(dir, "bundle.jar");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Only Bundle-Version is set, with surrounding spaces, so the lookup falls back to it and
		// trims it.
		mf.getMainAttributes().putValue("Bundle-Version", " 2.5.0 ");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			out.putNextEntry(new JarEntry("Hello.class"));
			out.write(Files.readAllBytes(new File(dir, "Hello.class").toPath()));
		}
		// A null parent keeps the class lookup to this jar alone.
		try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, null)) {
			assertEquals("2.5.0", JVMUtil.getManifestImplementationVersion(cl.loadClass("Hello")));
		}

		// a class from a folder without a manifest
		try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, null)) {
			Class<?> fromDir = cl.loadClass("Hello");
			// A folder has no manifest, so the lookup throws IOException, which the catch expects.
			JVMUtil.getManifestImplementationVersion(fromDir);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void memoryUsageHasTheNamedFigures() {
		Map<String, Long> m = JVMUtil.getJVMMemoryUsage();
		// Exactly these six keys, compared as sorted sets so map order does not matter.
		assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("jvmMemoryAllUsedBytes", "jvmMemoryBufferPoolUsedBytes",
				"jvmMemoryHeapFreeBytes", "jvmMemoryHeapUsedBytes", "jvmMemoryNonHeapUsedBytes", "jvmNumThreads")), m.keySet());
		assertTrue(m.get("jvmMemoryAllUsedBytes") >= m.get("jvmMemoryNonHeapUsedBytes"));
		assertTrue(m.get("jvmMemoryHeapFreeBytes") > 0);
		assertTrue(m.get("jvmNumThreads") > 0);
	}
}
