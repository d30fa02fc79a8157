package com.raldemex.util;

import com.raldemex.util.concurrent.RaldemexThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Utility methods and constants about java/jvm related stuff.
 *
 */
public class JVMUtil {
	private final static Logger logger = Logger.getLogger(JVMUtil.class);
	JVMUtil() {}
	
	/**
	 * Runs every hook registered through addShutdownHook in registration order, on this one
	 * thread. The hooks are copied under the lock and run outside it, so a hook that calls
	 * addShutdownHook or removeShutdownHook cannot deadlock.
	 */
	static final Thread HOOK_THREAD = new RaldemexThread("RaldemexShutdownHookThread", false, false) { @Override public void call() throws Exception {
		logger.debug("Raldemex shutdown hooks - starting");
		List<Map.Entry<Runnable, String>> items = new ArrayList<Map.Entry<Runnable,String>>();
		synchronized (hooks) {
			for (Map.Entry<Runnable, String> e : hooks.entrySet()) {
				items.add(e);
			}
			// Cleared so that a later addShutdownHook call tries to register the thread again. The
			// hooks map itself is never cleared here.
			hookAdded = false;
		}
		// Only the first three entries are named in the warning. The size check above 10
		// guarantees that indexes 0 to 2 exist.
		if (items.size() > 10) {
			logger.warn("Raldemex shutdown hook has "+items.size() +" hooks to execute: "+items.get(0)+", "+items.get(1)+", "+items.get(2)+", ...");
		}
		for (Map.Entry<Runnable, String> e : items) {
			logger.debug("Raldemex shutdown hook - "+e.getValue() + " ("+e.getKey()+")");
			try {
				e.getKey().run();
			} catch (Exception ex) {
				logger.warn("Exception while running shutdown hook for '"+e.getValue()+"': ", ex);
			}
		}
		logger.debug("Raldemex shutdown hooks - done ("+items.size()+" hooks registered)");
		
	}};

	/**
	 * This is read once when the class loads, so setting the property afterwards has no effect.
	 */
	private static boolean DISABLE_SHUTDOWN_HOOKS = Boolean.getBoolean("com.raldemex.util.DISABLE_SHUTDOWN_HOOKS");
	/**
	 * <p>
	 * Add a JVM shutdown hook for a specified {@link Runnable}, with a display name for logging.
	 * </p>
	 *
	 * <p>
	 * All hooks added through this method are run in order, one after another, by a single
	 * shutdown thread.
	 * </p>
	 * 
	 * <p>
	 * If the system property com.raldemex.util.DISABLE_SHUTDOWN_HOOKS is set to true, this method does nothing.
	 * </p>
	 * 
	 * @param runnable The runnable to run when the JVM shuts down.
	 * @param displayName a name describing the runnable, used when logging. 
	 */
	public static void addShutdownHook(Runnable runnable, String displayName) {
		// When disabled, the runnable is not stored, so removeShutdownHook for it becomes a no-op.
		if (DISABLE_SHUTDOWN_HOOKS) return;
		synchronized (hooks) {
			// The JVM rejects a second registration of the same thread, and the hookAdded flag
			// guards against that. The thread must also not be started elsewhere, because Runtime
			// rejects a hook thread that has already started.
			if (!hookAdded) Runtime.getRuntime().addShutdownHook(HOOK_THREAD);
			hookAdded = true;
			// The key is the runnable itself, so re-adding the same runnable replaces its display
			// name but keeps its original position in the run order.
			hooks.put(runnable, displayName);
		}
	}
	/**
	 * <p>
	 * Remove a JVM shutdown hook previously added with {@link #addShutdownHook(Runnable, String)}.
	 * </p>
	 * 
	 * @param runnable The runnable previously passed to addShutdownHook
	 */
	public static void removeShutdownHook(Runnable runnable) {
		synchronized (hooks) {
			hooks.remove(runnable);
			// The JVM hook is unregistered only once no hooks remain. During shutdown,
			// Runtime.removeShutdownHook throws IllegalStateException.
			if (hookAdded && hooks.isEmpty()) {
				Runtime.getRuntime().removeShutdownHook(HOOK_THREAD);
				hookAdded = false;
			}
		}
	}
	
	private static boolean hookAdded = false;
	/**
	 * A LinkedHashMap keeps insertion order, and that order is the execution order of the hooks.
	 * Access to it is always synchronized on this map.
	 */
	private final static Map<Runnable,String> hooks = new LinkedHashMap<Runnable, String>();

	/** Logs the stack traces of all threads at warn level. */
	public static void logStackTrace() {
		if (logger.warnEnabled()) logger.warn("Stack trace: \n\n"+getStackTraceString("\t"));
	}

	
	/**Returns a nice string description of the stack traces of all threads, over multiple lines, 
	 * prefixed with the specified line prefix for each logical line */
	public static String getStackTraceString(String linePrefix) {
		if (linePrefix == null) linePrefix = "";
		StringBuilder result = new StringBuilder();
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			// This returns null when no threads are deadlocked, which is why the code checks for
			// both null and an empty array.
			long[] deadlocks = bean.findMonitorDeadlockedThreads();
			if (deadlocks != null && deadlocks.length > 0) {
				result.append(linePrefix);
				result.append("=== Monitor deadlock detected between the following threads: ===");
				
				for (ThreadInfo ti : bean.getThreadInfo(deadlocks)) {
					result.append("\n");
					result.append(linePrefix); result.append(linePrefix);
					result.append("- "); result.append(ti.toString().trim());
				}
				result.append("\n\n");
			}
			
			// This call can throw UnsupportedOperationException if the JVM cannot report locked
			// monitors or synchronizers. In that case the catch below falls back to the legacy
			// format.
			ThreadInfo[] threadInfo = bean.dumpAllThreads(true, true);
			
			// Sort with the main thread first, then Raldemex threads, Java internal threads and terminated threads last, everything else alphabetical
			Arrays.sort(threadInfo, new Comparator<ThreadInfo>() {
				private boolean isJavaThread(String name) {
					return name.equals("Finalizer") || name.equals("Reference Handler") || name.equals("Signal Dispatcher") || name.equals("Attach Listener") || name.equals("DestroyJavaVM");
				}
				// The order of keys is: JVM-internal threads last, then "main" first, then names
				// starting with "Raldemex", then terminated threads after live ones, then
				// case-insensitive name. Each earlier key overrides the later ones, so a
				// terminated "main" thread still sorts first.
				public int compare(ThreadInfo o1, ThreadInfo o2) {
					if (o1 == o2) return 0;
					int result;
					result = (isJavaThread(o1.getThreadName())?1:0) - (isJavaThread(o2.getThreadName())?1:0);
					if (result != 0) return result;
					result = (o1.getThreadName().equals("main")?1:0) - (o2.getThreadName().equals("main")?1:0);
					if (result != 0) return -result;
					result = (o1.getThreadName().startsWith("Raldemex")?1:0) - (o2.getThreadName().startsWith("Raldemex")?1:0);
					if (result != 0) return -result;
					result = (o1.getThreadState()==Thread.State.TERMINATED?1:0) - (o2.getThreadState()==Thread.State.TERMINATED?1:0);
					if (result != 0) return result;

					return String.CASE_INSENSITIVE_ORDER.compare(o1.getThreadName(), o2.getThreadName());
				}
			});
			result.append(linePrefix);
			for (ThreadInfo ti : threadInfo) {
				String tiString = ti.toString();
				
				// Use the multi-line description if there is one, otherwise append the stack frames ourselves
				if (tiString.contains("\n")) {
					// Every embedded newline is re-prefixed so the whole multi-line block carries
					// linePrefix.
					result.append(tiString.replace("\n", "\n"+linePrefix));				
				} else {
					result.append(tiString);
					
				    // ThreadInfo.toString shortens its stack output, so a single-line result means
				    // no frames were included and they are appended here in full.
				    if (ti.getStackTrace()!=null) {
				        for (StackTraceElement line: ti.getStackTrace()) {
				        	result.append("\n"); 
				        	result.append(linePrefix); 
				        	result.append("   "); 
				        	result.append(line.toString());
				        }
				    }
					result.append("\n"); 
					result.append(linePrefix); 
					result.append("\n"); 
					result.append(linePrefix); 
				}
			}
			result.append("=== Raldemex product version: rel/10.11.3.x@399299 ===");
		} catch (Exception e) {
			logger.debug("Cannot use ThreadMXBean to get stack trace: ", e);
			return getLegacyStackTraceString(linePrefix);
		}
		return result.toString();
	}
	/**
	 * This fallback path, used when ThreadMXBean fails, gives no deadlock or lock information. Its
	 * keys are: java.lang.ref thread classes last, then daemon threads, then non-RUNNABLE threads,
	 * then terminated threads, then name.
	 */
	private static String getLegacyStackTraceString(String linePrefix) {

		StringBuilder result = new StringBuilder();

		Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
		List<Thread> threads = new ArrayList<Thread>(st.keySet());
		Collections.sort(threads, new Comparator<Thread>() {
			public int compare(Thread o1, Thread o2) {
				if (o1 == o2) return 0;
				// Place Java threads off to the end
				int result;
				result = (o1.getClass().getName().startsWith("java.lang.ref.")?1:0) - (o2.getClass().getName().startsWith("java.lang.ref.")?1:0);
				if (result != 0) return result;
				
				// Daemon threads last
				result = (o1.isDaemon()?1:0) - (o2.isDaemon()?1:0);
				if (result != 0) return result;
				
				// Idle last
				result = (o1.getState()!=Thread.State.RUNNABLE?1:0) - (o2.getState()!=Thread.State.RUNNABLE?1:0);
				if (result != 0) return result;

				// Terminated threads after running ones
				result = (o1.getState()==Thread.State.TERMINATED?1:0) - (o2.getState()==Thread.State.TERMINATED?1:0);
				if (result != 0) return result;

				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		for (Thread t: threads) {
			// A blank line is written between threads but not before the first one.
			if (result.length() != 0) result.append("\n\n");
			StackTraceElement[] el = st.get(t);
			result.append(linePrefix); result.append('"'); result.append(t.getName()); result.append('"');
			result.append(' ');
			if (t.isDaemon()) { result.append("daemon "); }
			result.append("priority=" + t.getPriority() + " ");
			result.append("id=" + t.getId() + " ");
			
			result.append(t.getState());
			if (t.isInterrupted()) { result.append(" (interrupted)"); }
			if (t.getClass() != Thread.class) { result.append(" (" + t.getClass().getName() + ")"); }
			for (StackTraceElement line: el) {
				result.append("\n"); result.append(linePrefix); result.append('\t'); result.append(line.toString());
			}
		}
		result.append("\nRaldemex product version: rel/10.11.3.x@399299");
		return result.toString();
		
	}
	
	/** 
	 * Format a multi-line string describing the specified classloader, or a placeholder text if the passed in value is null.
	 */
	public static String getClasspathDisplayStringFromClassLoader(ClassLoader cl) {
		if (cl == null) {
			return "<no classpath specified>";
		} else if (cl instanceof URLClassLoader) {
			URLClassLoader urlcl = (URLClassLoader) cl;
			// getURLs is called again each time it is needed rather than being cached in a local
			// variable.
			if (urlcl.getURLs().length == 0) {
				return "<classpath is empty>";
			} else {
				StringBuilder sb = new StringBuilder("classpath with "+urlcl.getURLs().length);
				if (urlcl.getURLs().length == 1) {
					sb.append(" entry:");
				} else {
					sb.append(" entries:");
				}
				for (URL u: urlcl.getURLs()) { 
					sb.append("\n\t");
					sb.append(u.toString());
					// poke around a bit to see if it might be a problem 
					try {
						// Only file: URLs are checked for existence. Other protocols would need a
						// network or archive access to check.
						if ("file".equals(u.getProtocol())){
							File file;
							try {
								file = new File(u.toURI());
							} catch (URISyntaxException e) {
								// If the URL is not a valid URI, for example because it has
								// unescaped spaces, the code falls back to the raw path. With that
								// path, percent-escapes stay undecoded.
								file = new File(u.getPath());
							}
							if (!file.exists() ) {
								sb.append(" (warning: path does not exist)");
							}
						}
						// otherwise can't check easily, and is probably correct
					} catch (Exception e) {
						// shouldn't happen, but don't let this part fail if it doesn't work
						logger.debug("Failed to process classpath entry "+u + ": ", e);
					}
				}
				return sb.toString();
			}
		}
		return "<unknown class loader "+cl+">";
	}
	
	
	/**
	 * Each loop step removes one package segment from the class name and one path segment from the
	 * URL. For example, with a.b.C loaded from jar:file:/x.jar!/a/b/C.class, the loop strips it to
	 * jar:file:/x.jar!/a and the final step gives jar:file:/x.jar!. A NullPointerException occurs
	 * if the class resource cannot be found.
	 */
	static Manifest getManifestForClass(Class<?> clazz) throws IOException {
		String url = null;

		// Strip the package path from the class URL to get the root of its classpath entry
		url = clazz.getResource(clazz.getSimpleName() + ".class").toExternalForm();
		String className =clazz.getName();
		
		// The extra cut after the loop drops the top-level package directory, because the class
		// name has one fewer dot than it has segments.
		while(className.contains(".")&&url.contains("/")){
			className = className.substring(0, className.lastIndexOf('.'));
			url = url.substring(0, url.lastIndexOf('/'));
		}
		if(url.contains("/")) url = url.substring(0, url.lastIndexOf('/'));
		
		String[] resourcePaths = new String[] {
				"/meta-inf/manifest.mf",
				"/meta-inf/MANIFEST.MF",
				"/meta-inf/Manifest.mf",
				"/META-INF/MANIFEST.MF"
		};
		IOException e = null;
		// The spellings are tried in order, and the first one that opens wins. The method never
		// returns null; if every attempt fails, the IOException from the last attempt is thrown.
		for(String suffix:resourcePaths){
			logger.debug("Attempting to open manifest with URL: "+url+suffix);
			InputStream is = null;
			try {
				is = new URL(url+suffix).openStream();
				return new Manifest(is);
			} catch (IOException ex) {
				e=ex;
			} finally {
				if (is != null) is.close();
			}
		}
		throw e;
	}

	static String getManifestAttribute(Class<?> clazz, String attribute) throws IOException {
		Manifest mf = getManifestForClass(clazz);
		if (mf == null) {
			throw new IOException("Manifest file not found for class '"+clazz.getName()+"'");
		}
		// Whitespace-only values count as missing. safeTrim is applied before the emptiness test,
		// so the check sees the trimmed value.
		String result = StringUtil.safeTrim(mf.getMainAttributes().getValue(attribute));
		if (StringUtil.isEmptyString(result)) {
			throw new IOException("Manifest attribute '"+attribute+"' not found for class '"+clazz.getName()+"'");
		}
		return result;
	}
	
	public static String getManifestImplementationVersion(Class<?> clazz) throws IOException {
		try {
			return getManifestAttribute(clazz, "Implementation-Version");
		} catch (IOException e1) {
			try {
				// Get it from an OSGi bundle 
				return getManifestAttribute(clazz, "Bundle-Version");
			} catch (IOException e2) {
				// The Bundle-Version error is dropped, and the caller only sees why
				// Implementation-Version failed.
				throw e1; // report the Implementation-Version failure
			} 
		}
	}
	
	static private class RaldemexContainerSecurityManager extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
			// Runtime.exit checks a RuntimePermission named "exitVM.<status>", so a prefix match
			// blocks every exit status. Any other permission is allowed.
			if (perm.getName().startsWith("exitVM")) {
				SecurityException se = new SecurityException("Ignoring request to shutdown JVM from a library or plug-in"); // just for the stack trace
				logger.error("Ignoring request to shutdown JVM from a library or plug-in: ", se);
				throw se;
			}
		}

		/**
		 * Overridden empty so that permission checks with a context are always allowed.
		 */
		@Override
		public void checkPermission(Permission perm, Object context) {
		}	
	}
	static final private SecurityManager RALDEMEX_CONTAINER_SECURITY_MANAGER = new RaldemexContainerSecurityManager();
	
	/**
	 * Installs a security manager that rejects System.exit, unless another security manager is already set.
	 */
	public static void disableSystemExit() {
		if (System.getSecurityManager() == null) {
			// Nothing yet set so enable ours
			logger.debug("Setting JVM security manager to RaldemexContainerSecurityManager to prevent System.exit");
			System.setSecurityManager(RALDEMEX_CONTAINER_SECURITY_MANAGER);
		} else if (System.getSecurityManager() != RALDEMEX_CONTAINER_SECURITY_MANAGER) {
			logger.warn("Cannot disable System.exit as a security manager has already been set for this process: "+System.getSecurityManager());
		}
	}
	/** Create a URLClassLoader from the specified array of paths (as files).
	 */
	public static URLClassLoader createJAPIClassLoader(String[] paths) throws MalformedURLException {
		try {
			// A null paths argument throws NullPointerException. Relative paths resolve against
			// the working directory at the time of the call.
			URL[] urls  = new URL[paths.length];
			for (int i = 0; i < paths.length; i++) {
				urls[i] = new File(paths[i]).toURI().toURL();
			}
			URLClassLoader cl = new URLClassLoader(urls);
			logger.debug("Created Raldemex JAPIClassLoader: " + getClasspathDisplayStringFromClassLoader(cl));
			return cl;

		}catch(Exception e){
			throw e;
		}
	}
	
	public static java.util.Map<String, Long> getJVMMemoryUsage() {
		java.util.Map<String, Long> mem = new java.util.HashMap<>();
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		mem.put("jvmMemoryHeapUsedBytes", memoryBean.getHeapMemoryUsage().getUsed());
		// Free here means max minus used, not committed minus used. If the max heap size is
		// undefined, getMax returns -1 and this value goes negative.
		mem.put("jvmMemoryHeapFreeBytes", memoryBean.getHeapMemoryUsage().getMax() - memoryBean.getHeapMemoryUsage().getUsed());
		mem.put("jvmMemoryNonHeapUsedBytes", memoryBean.getNonHeapMemoryUsage().getUsed());
		
		java.util.List<BufferPoolMXBean> pools =  ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		long usedPool = 0;
		for (BufferPoolMXBean pool : pools) {
			usedPool += pool.getMemoryUsed();
		}
		mem.put("jvmMemoryBufferPoolUsedBytes", usedPool);
		mem.put("jvmMemoryAllUsedBytes", memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed() + usedPool);
		
		// This counts only active threads in the caller's thread group and its subgroups, and the
		// count is an estimate.
		mem.put("jvmNumThreads", (long)Thread.activeCount());
		
		return mem;
	}
}
