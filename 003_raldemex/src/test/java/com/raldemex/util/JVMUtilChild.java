package com.raldemex.util;

/**
 * Run in a child JVM by JVMUtilChildProcessTest, since shutdown hooks and the System.exit guard
 * act on the whole JVM.
 */
public class JVMUtilChild {
	public static void main(String[] args) {
		if (args[0].equals("hooks")) {
			for (final String name : new String[] {"first", "second", "removed", "third"}) {
				Runnable r = new Runnable() {
					public void run() {
						System.out.println(name + " on " + Thread.currentThread().getName());
					}
				};
				JVMUtil.addShutdownHook(r, name);
				// "removed" is registered and then removed at once, so it must never print.
				if (name.equals("removed")) JVMUtil.removeShutdownHook(r);
			}
			System.out.println("exiting");
		} else {
			// Once System.exit is disabled it throws SecurityException, and the child returns
			// normally with exit code 0.
			JVMUtil.disableSystemExit();
			try {
				System.exit(3);
			} catch (SecurityException e) {
				System.out.println("refused: " + e.getMessage());
			}
		}
	}
}
