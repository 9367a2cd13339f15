package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Utility methods concerning the operating system and the JVM. */
public final class SystemUtils {

	private SystemUtils() {
		// utility class
	}

	/**
	 * Returns a message explaining that the native libraries of the named library could not be loaded (e.g. after an
	 * {@link UnsatisfiedLinkError}), naming the operating system and architecture they are missing for.
	 */
	public static String getUnsatisfiedLinkageErrorMessage(String libraryName) {
		return "Could not load the native libraries of " + libraryName + " for operating system "
				+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " on architecture "
				+ System.getProperty("os.arch") + ". " + libraryName
				+ " may not support this platform, or its native libraries need system libraries that are missing.";
	}

	/**
	 * Returns the message of {@link #getUnsatisfiedLinkageErrorMessage(String)}; on Windows it adds that the native
	 * libraries need the Microsoft Visual C++ runtime.
	 */
	public static String getVisualStudioRuntimeErrorMessage(String libraryName) {
		String message = getUnsatisfiedLinkageErrorMessage(libraryName);
		if (isWindows()) {
			return message + " Install the Microsoft Visual C++ Redistributable.";
		}
		return message;
	}

	/** Returns the name of this host, or "localhost" if it cannot be determined. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** Returns whether the JVM runs on Windows. */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
