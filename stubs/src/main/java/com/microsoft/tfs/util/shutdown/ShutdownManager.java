// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.util.shutdown;

/** Releases the resources the TFS client holds for the whole process (none in this stand-in). */
public final class ShutdownManager {

	private static final ShutdownManager INSTANCE = new ShutdownManager();

	private ShutdownManager() {
	}

	/** Returns the instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/** Releases the resources. */
	public void shutdown() {
		// this stand-in holds no resources
	}
}
