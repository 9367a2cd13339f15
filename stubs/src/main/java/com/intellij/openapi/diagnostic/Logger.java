// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** The platform logger; the stand-in writes to java.util.logging (debug = FINE, trace = FINER). */
public final class Logger {

	private final java.util.logging.Logger delegate;

	private Logger(java.util.logging.Logger delegate) {
		this.delegate = delegate;
	}

	/** The logger of the category. */
	public static Logger getInstance(String category) {
		return new Logger(java.util.logging.Logger.getLogger(category));
	}

	/** Whether debug messages are written. */
	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	/** Whether trace messages are written. */
	public boolean isTraceEnabled() {
		return delegate.isLoggable(Level.FINER);
	}

	/** Writes a trace message. */
	public void trace(String message) {
		delegate.finer(message);
	}

	/** Writes a debug message. */
	public void debug(String message) {
		delegate.fine(message);
	}

	/** Writes a debug message with a throwable. */
	public void debug(String message, Throwable t) {
		delegate.log(Level.FINE, message, t);
	}

	/** Writes an info message. */
	public void info(String message) {
		delegate.info(message);
	}

	/** Writes an info message with a throwable. */
	public void info(String message, Throwable t) {
		delegate.log(Level.INFO, message, t);
	}

	/** Writes a warning. */
	public void warn(String message) {
		delegate.warning(message);
	}

	/** Writes a warning with a throwable. */
	public void warn(String message, Throwable t) {
		delegate.log(Level.WARNING, message, t);
	}

	/** Writes an error with a throwable. */
	public void error(String message, Throwable t) {
		delegate.log(Level.SEVERE, message, t);
	}
}
