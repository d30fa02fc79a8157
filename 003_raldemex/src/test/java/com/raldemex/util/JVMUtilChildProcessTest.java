/*
 * Runs JVMUtilChild in a fresh JVM and compares its standard output, because shutdown hooks and
 * the exit guard act on the whole process. The expected output shows hooks running after main in
 * the order added, on one named thread, with the removed hook skipped. It also shows no hooks
 * running when the system property disables them, and System.exit being refused.
 */
package com.raldemex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JVMUtilChildProcessTest {

	/**
	 * Starts the current JVM's java binary with this class path. The child's stdout is read to the
	 * end before waitFor so a full pipe cannot block the child, and CR is stripped so line ends
	 * compare on every platform.
	 */
	private static String runChild(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out.replace("\r", "");
	}

	@Test
	public void hooksRunOnceAtExitInOrderOnOneThread() throws Exception {
		assertEquals("exiting\nfirst on RaldemexShutdownHookThread\nsecond on RaldemexShutdownHookThread\n"
				+ "third on RaldemexShutdownHookThread\n",
				runChild(JVMUtilChild.class.getName(), "hooks"));
	}

	@Test
	public void hooksCanBeDisabledBySystemProperty() throws Exception {
		assertEquals("exiting\n", runChild("-Dcom.raldemex.util.DISABLE_SHUTDOWN_HOOKS=true", JVMUtilChild.class.getName(), "hooks"));
	}

	@Test
	public void systemExitIsRefusedOnceDisabled() throws Exception {
		assertEquals("refused: Ignoring request to shutdown JVM from a library or plug-in\n",
				runChild(JVMUtilChild.class.getName(), "exit"));
	}
}
