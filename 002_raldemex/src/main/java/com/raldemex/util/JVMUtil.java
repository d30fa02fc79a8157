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
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * @exclude
 * 
 * Utility functions for working with the Java JVM and its execution. 
 */
public class JVMUtil
{
	private static final Logger logger = Logger.getLogger(JVMUtil.class);
	
	JVMUtil() {}
	
	private static boolean DISABLE_SHUTDOWN_HOOKS = Boolean.getBoolean("com.raldemex.util.DISABLE_SHUTDOWN_HOOKS");
	/**
	 * Single JVM shutdown hook that runs every registered Runnable in registration order, since
	 * the LinkedHashMap keeps insertion order; a Runnable registered again keeps its first
	 * position but takes the new display name.
	 */
	static final Thread HOOK_THREAD = new RaldemexThread("RaldemexShutdownHookThread", false, false) {
			@Override
			public void call() throws Exception {
				logger.debug("Raldemex shutdown hooks - starting");
				List<Map.Entry<Runnable,String>> items = new ArrayList<Map.Entry<Runnable,String>>();
				// The entries are copied under the lock and the callbacks run outside it, so a
				// hook that calls addShutdownHook or removeShutdownHook cannot block against this
				// thread.
				synchronized (hooks) { // copy into a separate array rather than holding a lock during callbacks (to avoid deadlock)
					for (Map.Entry<Runnable, String> e: hooks.entrySet()) {
						items.add(e);
					}
					// The flag is cleared because the JVM has already started this hook thread; a
					// later removeShutdownHook must not call Runtime.removeShutdownHook, which
					// throws once shutdown is in progress.
					hookAdded = false;
				}
				// With more than 10 hooks only the first three are named, which keeps the warning
				// short but still hints at what is registering so many.
				if (items.size() > 10) logger.warn("Raldemex shutdown hook has "+items.size()+" hooks to execute: "
						+items.get(0)+", "+items.get(1)+", "+items.get(2)+", ...");
				for (Map.Entry<Runnable, String> e: items) {
					logger.debug("Raldemex shutdown hook - "+e.getValue()+" ("+e.getKey()+")");
					try {
						e.getKey().run();
					} catch (Exception ex) {
						logger.warn("Exception while running shutdown hook for '"+e.getValue()+"': ", ex);
					}
				}
				logger.debug("Raldemex shutdown hooks - done ("+items.size()+" hooks registered)"); 
			}
	};
	/**
	 * When the system property com.raldemex.util.DISABLE_SHUTDOWN_HOOKS is true, registration is
	 * silently ignored and nothing runs at exit.
	 */
	public static void addShutdownHook(java.lang.Runnable runnable, String displayName)
	{
		if (DISABLE_SHUTDOWN_HOOKS) return;
		synchronized(hooks) {
			// HOOK_THREAD is registered with the Runtime at most once, since
			// Runtime.addShutdownHook throws if the same thread is added twice.
			if (!hookAdded) {
				Runtime.getRuntime().addShutdownHook(HOOK_THREAD);
			}
			hookAdded = true;
			hooks.put(runnable, displayName);
		}
	}
	
	public static void removeShutdownHook(java.lang.Runnable runnable) {
		synchronized(hooks) {
			hooks.remove(runnable);
			// The JVM hook is unregistered only when the last Runnable is removed; removing an
			// unknown Runnable just leaves the map unchanged.
			if (hookAdded && hooks.isEmpty()) {
				Runtime.getRuntime().removeShutdownHook(HOOK_THREAD);
				hookAdded = false;
			}
		}
	}
	
	/**
	 * Guarded by the lock on hooks and true only while HOOK_THREAD is registered with the Runtime.
	 */
	private static boolean hookAdded = false;
	
	private final static Map<java.lang.Runnable, String> hooks = new LinkedHashMap<java.lang.Runnable, String>();
	/** Logs the full current stack trace of the JVM at WARN level. Useful for dumping stack traces
	 * of threads in the JVM even if no exception has been thrown. 
	 */
	public static void logStackTrace()
	{
		if (logger.warnEnabled())
			logger.warn("Stack trace: \n\n"+getStackTraceString("\t"));
	}
	
	/** Returns a string containing the current stack trace of the JVM. This is its main use, but may 
	 * also be useful for dumping the JVM state, especially around points of failure, to a log file.
	 * @param linePrefix the string to insert at the beginning of every line 
	 */
	public static String getStackTraceString(String linePrefix)
	{
		// A null prefix is treated as no prefix.
		if (linePrefix == null) linePrefix = "";
		StringBuilder result = new StringBuilder();
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			// Deadlocked threads are listed first so that they show at the top of the dump; a null
			// or empty result means no deadlock was found.
			long[] deadlocks = bean.findMonitorDeadlockedThreads();
			if (deadlocks != null && deadlocks.length > 0) {
				result.append(linePrefix);
				result.append("=== Monitor deadlock detected between the following threads: ===");
				for (ThreadInfo ti : bean.getThreadInfo(deadlocks)) {
					result.append("\n");
					result.append(linePrefix);
					result.append(linePrefix);
					result.append("- ");
					result.append(ti.toString().trim());
				}
				result.append("\n\n");
			}
			// Java >=1.6 
			ThreadInfo[] threadInfo;
			try {
				// The method is looked up reflectively so that the code still works where
				// dumpAllThreads is missing; the fallback gets stacks of unlimited depth but no
				// lock details.
				Method m = bean.getClass().getMethod("dumpAllThreads", new Class[] {boolean.class, boolean.class});
				m.setAccessible(true);
				threadInfo = (ThreadInfo[])m.invoke(bean, new Object[] {true,true});
			} catch (Exception e) {
				logger.debug("Cannot call Java >=1.6 method dumpAllThreads (will fall back to old behaviour): "+ExceptionUtil.getMessageFromException(e));
				threadInfo = bean.getThreadInfo(bean.getAllThreadIds(), Integer.MAX_VALUE);
			}
			// sort so that harmless threads are last and the key ones (especially main) are first. 
			Arrays.sort(threadInfo, new Comparator<ThreadInfo>() {
				private boolean isJavaThread(String name) {
					return (name.equals("Finalizer") || name.equals("Reference Handler") 
							|| name.equals("Signal Dispatcher") || name.equals("Attach Listener")
							|| name.equals("DestroyJavaVM"));
				}
				@Override
				public int compare(ThreadInfo o1, ThreadInfo o2) {
					if (o1 == o2) return 0;
					// java threads last
					int result = (isJavaThread(o1.getThreadName())?1:0) - (isJavaThread(o2.getThreadName())?1:0);
					if (result!=0) return result;
					// main first
					result = (o1.getThreadName().equals("main")?1:0) - (o2.getThreadName().equals("main")?1:0);
					if (result!=0) return -result; // i.e. the other way round
					// then Raldemex threads
					result = (o1.getThreadName().startsWith("Raldemex")?1:0) - (o2.getThreadName().startsWith("Raldemex")?1:0);
					if (result!=0) return -result; 
					
					// not-terminated first 
					result = (o1.getThreadState()==Thread.State.TERMINATED?1:0) - (o2.getThreadState()==Thread.State.TERMINATED?1:0);
					if (result!=0) return result;
					
					return String.CASE_INSENSITIVE_ORDER.compare(o1.getThreadName(), o2.getThreadName());
				}
			});
			
			result.append(linePrefix);
			for (ThreadInfo ti : threadInfo) {
				String tiString = ti.toString();
				
				// multi-line strings get linePrefix inserted after each \n;
				// otherwise the stack trace is written manually
				if (tiString.contains("\n")) tiString = tiString.replace("\n", "\n"+linePrefix);
				else {
					result.append(tiString);
					if (ti.getStackTrace() != null) {
						for (StackTraceElement line : ti.getStackTrace()) {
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
					continue;
				}
				result.append(tiString);
				
			}
			result.append("=== Raldemex product version: rel/10.5.3.x@377593 ===");
			return result.toString();
		} catch (Exception e) {
			logger.debug("Cannot use ThreadMXBean to get stack trace: ", e);
			// If the management beans fail for any reason, Thread.getAllStackTraces is used
			// instead, so a dump is always returned.
			return getLegacyStackTraceString(linePrefix);
		}
	}
	
	private static String getLegacyStackTraceString(String linePrefix)
	{
		StringBuilder result = new StringBuilder();
		
		Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
		// sort similarly to the above
		List<Thread> threads = new ArrayList<Thread>(st.keySet());
		Collections.sort(threads, new Comparator<Thread>() {
			@Override
			public int compare(Thread o1, Thread o2) {
				if (o1 == o2) return 0;
				// java internal threads last
				int result = (o1.getClass().getName().startsWith("java.lang.ref.")?1:0) - (o2.getClass().getName().startsWith("java.lang.ref.")?1:0);
				if (result!=0) return result;
				// daemon threads last
				result = (o1.isDaemon()?1:0) - (o2.isDaemon()?1:0);
				if (result!=0) return result;
				// runnable first 
				result = (o1.getState()!=Thread.State.RUNNABLE?1:0) - (o2.getState()!=Thread.State.RUNNABLE?1:0);
				if (result!=0) return result;
				// not-terminated first 
				result = (o1.getState()==Thread.State.TERMINATED?1:0) - (o2.getState()==Thread.State.TERMINATED?1:0);
				if (result!=0) return result;
				
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		for (Thread t: threads) {
			// A blank line separates thread blocks, but none comes before the first.
			if (result.length()!=0) result.append("\n\n");
			StackTraceElement[] el = st.get(t);
			
			result.append(linePrefix);
			result.append('"');
			result.append(t.getName());
			result.append('"');
			result.append(' ');
			if (t.isDaemon()) result.append("daemon ");
			
			result.append("priority="+t.getPriority()+" ");
			result.append("id="+t.getId()+" ");
			result.append(t.getState());
			if (t.isInterrupted()) result.append(" (interrupted)");
			if (t.getClass() != Thread.class) result.append(" ("+t.getClass().getName()+")");
			for (StackTraceElement line : el) {
				result.append("\n");
				result.append(linePrefix);
				result.append('\t');
				result.append(line.toString());
			}
		}
		result.append("\nRaldemex product version: rel/10.5.3.x@377593");
		return result.toString();
	}
	
	/** Returns the classpath (or similar) specified on this classloader as a human
	 * readable string. This will only work for URLClassLoader and subclasses thereof. 
	 */
	public static String getClasspathDisplayStringFromClassLoader(ClassLoader cl)
	{
		if (cl == null) return "<no classpath specified>";
		// This is not the operating system classpath property (java.class.path) -- it is the actual ClassLoader
		if (cl instanceof URLClassLoader) { 
			URLClassLoader urlcl = (URLClassLoader)cl;
			if (urlcl.getURLs().length == 0) return "<classpath is empty>";
			StringBuilder sb = new StringBuilder("classpath with "+urlcl.getURLs().length);
			if (urlcl.getURLs().length == 1) sb.append(" entry:");
			else sb.append(" entries:");
			
			for (URL u: urlcl.getURLs()) {
				sb.append("\n\t");
				sb.append(u.toString());
				
				try {
					// warn about local file entries that don't exist
					if ("file".equals(u.getProtocol())) {
						File file;
						try {
							// toURI fails on URLs that are not valid URIs, such as ones with
							// unescaped spaces, so the raw URL path is used to build the file
							// instead.
							file = new File(u.toURI());
						} catch (URISyntaxException e) {
							// e.g. spaces in the URL
							file = new File(u.getPath());
						}
						if (!file.exists()) sb.append(" (warning: path does not exist)");
					}
				} catch (Exception e) {
					logger.debug("Failed to process classpath entry "+u+": ", e);
				}
			}
			return sb.toString();
		} else {
			return "<unknown class loader "+cl+">";
		}
	}

	static Manifest getManifestForClass(Class<?> clazz) throws IOException {
		// This locates the .class resource, then removes one path segment for each package
		// segment, plus one more for the class file, to reach the root of the jar or directory.
		// For example, for a.b.C at jar:...!/a/b/C.class the result is jar:...!.
		String url = clazz.getResource(clazz.getSimpleName()+".class").toExternalForm();
		String className = clazz.getName();
		while (className.contains(".") && url.contains("/")) {
			className = className.substring(0, className.lastIndexOf('.'));
			url = url.substring(0, url.lastIndexOf('/'));
		}
		if (url.contains("/")) url = url.substring(0, url.lastIndexOf('/'));
		
		IOException e=null;
		// some urls are all lower case, some are all upper case, some have case 
		// that doesn't match the directory name ...
		for (String suffix : new String[]{"/meta-inf/manifest.mf", "/meta-inf/MANIFEST.MF", "/meta-inf/Manifest.mf", "/META-INF/MANIFEST.MF"}) {
			logger.debug("Attempting to open manifest with URL: "+url+suffix);
			InputStream is = null;
			try {
				is = new URL(url+suffix).openStream();
				return new Manifest(is);
			} catch (IOException ex) {
				e= ex;
			} finally { 
				if (is!=null) is.close();
			}
		}
		throw e;
	}
	static String getManifestAttribute(Class<?> clazz, String attribute) throws IOException
	{
		Manifest mf = getManifestForClass(clazz);
			if (mf == null) throw new IOException("Manifest file not found for class '"+clazz.getName()+"'");
			String result = StringUtil.safeTrim(mf.getMainAttributes().getValue(attribute));
			if (StringUtil.isEmptyString(result)) throw new IOException("Manifest attribute '"+attribute+"' not found for class '"+clazz.getName()+"'");
			return result;
		
	}
	
	/** Utility function to fetch the Bundle-Version or Implementation-Version attribute from a class's 
	 * containing JAR manifest file. This is intended for use with simple "vendor" plugins. 
	 * @throws IOException if the manifest file does not exist, cannot be read or does not contain the required attribute
	 */
	public static String getManifestImplementationVersion(Class<?> clazz) throws IOException
	{
		// Implementation-Version is tried first and Bundle-Version second; if both are missing,
		// the error from the first attempt is what gets thrown.
		try {
			return getManifestAttribute(clazz, "Implementation-Version");
		} catch (IOException e1) {
			try {
				return getManifestAttribute(clazz, "Bundle-Version");
			} catch (IOException e2) { }
			throw e1;
		}
		
	}
	
	private static class RaldemexContainerSecurityManager extends SecurityManager {
		@Override public void checkPermission(Permission perm) {
			// Only exitVM permissions are refused, so System.exit throws; every other permission
			// is allowed by doing nothing.
			if (perm.getName().startsWith("exitVM")) {
				SecurityException se = new SecurityException("Ignoring request to shutdown JVM from a library or plug-in");
				logger.error("Ignoring request to shutdown JVM from a library or plug-in: ", se);
				throw se; 
			}
		}
		@Override public void checkPermission(Permission perm, Object context) {}
	}
	
	private static final SecurityManager RALDEMEX_CONTAINER_SECURITY_MANAGER = new RaldemexContainerSecurityManager();
	
	/** Installs a security manager in this JVM that will stop any JAPI plug-in or 
	 * vendor libary calling System.exit. If a security manager has already been set,
	 * a warning is logged instead. 
	 */
	public static void disableSystemExit() {
		if (System.getSecurityManager() == null) {
			logger.debug("Setting JVM security manager to RaldemexContainerSecurityManager to prevent System.exit");
			System.setSecurityManager(RALDEMEX_CONTAINER_SECURITY_MANAGER);
		} else if (System.getSecurityManager() != RALDEMEX_CONTAINER_SECURITY_MANAGER) {
			logger.warn("Cannot disable System.exit as a security manager has already been set for this process: "+  System.getSecurityManager());
		}
	}
	
	/** for internal use only 
	 * @param paths List of paths in the classpath
	 * @return the URLClassLoader
	 * @throws MalformedURLException if any paths cannot be resolved to a URL
	 */
	public static URLClassLoader createJAPIClassLoader(String[] paths) throws MalformedURLException
	{
		try {
			URL[] urls = new URL[paths.length]; 
			for (int i=0; i<paths.length; ++i) {
				urls[i] = new File(paths[i]).toURI().toURL();
			}
			URLClassLoader cl = new URLClassLoader(urls);
			logger.debug("Created Raldemex JAPIClassLoader: "+JVMUtil.getClasspathDisplayStringFromClassLoader(cl));
			return cl;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * For internal use only.  Gets the memory usage of the JVM as a map of values.
	 * 
	 * The values of the map are: <br/>
	 * 	"jvmMemoryHeapUsedBytes" - The memory used in the heap of the JVM. <br/>
	 * 	"jvmMemoryHeapFreeBytes" - The maximum heap size minus the memory used in the heap. <br/>
	 *  "jvmMemoryNonHeapUsedBytes" - The memory used in the non-heap of the JVM (i.e. classes).<br/>
	 *  "jvmMemoryBufferPoolUsedBytes" - The memory used in buffers allocated outside of the heap.<br/>
	 *  "jvmMemoryAllUsedBytes" - The combined heap, non-heap and buffer usages.<br/>
	 *  "jvmNumThreads" - The number of active threads.<br/>
	 * 
	 * @return a map of the memory usage
	 */
	public static Map<String, Long> getJVMMemoryUsage() {
		Map<String, Long> mem = new HashMap<String, Long>();
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		mem.put("jvmMemoryHeapUsedBytes", memoryBean.getHeapMemoryUsage().getUsed());
		// This is max minus used. getMax can be -1 when the maximum is undefined, in which case
		// this value is negative.
		mem.put("jvmMemoryHeapFreeBytes", memoryBean.getHeapMemoryUsage().getMax() - memoryBean.getHeapMemoryUsage().getUsed());
		mem.put("jvmMemoryNonHeapUsedBytes", memoryBean.getNonHeapMemoryUsage().getUsed());
		List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		long usedPool=0L;
		for (BufferPoolMXBean pool:pools)
			usedPool+=pool.getMemoryUsed();
		mem.put("jvmMemoryBufferPoolUsedBytes", usedPool);
		mem.put("jvmMemoryAllUsedBytes",memoryBean.getHeapMemoryUsage().getUsed()+memoryBean.getNonHeapMemoryUsage().getUsed()+usedPool);
		// This counts only the estimated active threads in the current thread group, not the whole
		// JVM.
		mem.put("jvmNumThreads", (long)Thread.activeCount());
		return mem;
	}
}
