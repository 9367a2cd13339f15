package org.solmerio.lib.commons.logging;

/** A logger that puts a fixed prefix before each message and passes it on to another logger. */
public class WrappedLogger implements ILogger {

	/** The logger the messages go to. */
	private final ILogger logger;

	/** The prefix of the messages. */
	private final String prefix;

	/** Constructor. */
	public WrappedLogger(ILogger logger, String prefix) {
		this.logger = logger;
		this.prefix = prefix;
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		logger.debug(prefix + message);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		logger.debug(prefix + message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		logger.info(prefix + message);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		logger.info(prefix + message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		logger.warn(prefix + message);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		logger.warn(prefix + message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		logger.error(prefix + message);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		logger.error(prefix + message, throwable);
	}
}
