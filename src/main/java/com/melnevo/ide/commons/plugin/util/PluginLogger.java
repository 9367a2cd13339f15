package com.melnevo.ide.commons.plugin.util;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Encapsulates the logger to allow the melnevo plugins to have a single logging implementation that logs into
 * the different logging facilities of each supported IDE.
 */
public class PluginLogger {

	private static ILogger instance;

	public static void setLogger(ILogger logger) {
		// Only one initialization is allowed, and a second call trips this assertion instead of
		// replacing the logger.
		CCSMAssert.isFalse(instance != null, "Logger has already been initialized!");
		instance = logger;
	}

	public static ILogger getLogger() {
		// Calling this before setLogger trips this assertion, so logging must be set up at plugin
		// start before any use.
		CCSMAssert.isNotNull(instance, "Logger has not been initialized yet!");
		return instance;
	}
}
