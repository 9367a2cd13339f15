package org.solmerio.lib.commons.logging;

import java.io.PrintStream;

/**
 * A logger that prints each message as one line with a level prefix (e.g. "[WARN] message") to a print stream,
 * followed by the stack trace of the throwable if one is given. Subclasses may redirect the messages by overriding
 * {@link #log(String, Object, Throwable)}.
 */
public class SimpleLogger implements ILogger {

	/** The stream the messages are printed to. */
	private final PrintStream stream;

	/** Creates a logger printing to {@link System#out}. */
	public SimpleLogger() {
		this(System.out);
	}

	/** Creates a logger printing to the given stream. */
	public SimpleLogger(PrintStream stream) {
		this.stream = stream;
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		log("DEBUG", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		log("DEBUG", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		log("INFO", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		log("INFO", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		log("WARN", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		log("WARN", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		log("ERROR", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		log("ERROR", message, throwable);
	}

	/**
	 * Logs a message of the level given by the prefix. The throwable may be null.
	 */
	protected void log(String prefix, Object message, Throwable throwable) {
		synchronized (stream) {
			stream.println("[" + prefix + "] " + message);
			if (throwable != null) {
				throwable.printStackTrace(stream);
			}
		}
	}
}
