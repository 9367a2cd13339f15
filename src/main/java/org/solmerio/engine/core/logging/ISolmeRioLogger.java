package org.solmerio.engine.core.logging;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * The logger handed to processors and services. Besides the level methods of {@link ILogger} it
 * can log at a level given as {@link ELogLevel}.
 */
public interface ISolmeRioLogger extends ILogger {

	/** Logs the message at the given level. */
	void log(ELogLevel level, Object message);

	/** Logs the message and throwable at the given level. */
	void log(ELogLevel level, Object message, Throwable throwable);

	/** Returns the least severe level this logger passes on; messages below it are dropped. */
	ELogLevel getMinLogLevel();
}
