package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Logger;

/** An {@link ISolmeRioLogger} that passes all messages on to a log4j {@link Logger}. */
public class Log4jLoggerBridge extends SolmeRioLoggerBase {

	/** The log4j logger the messages go to. */
	private final Logger logger;

	/** Constructor. */
	public Log4jLoggerBridge(Logger logger) {
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		logger.log(level.getLog4JLevel(), message);
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message, Throwable throwable) {
		logger.log(level.getLog4JLevel(), message, throwable);
	}

	/** Returns the level configured for the log4j logger. */
	@Override
	public ELogLevel getMinLogLevel() {
		return ELogLevel.forLog4jLevel(logger.getLevel());
	}
}
