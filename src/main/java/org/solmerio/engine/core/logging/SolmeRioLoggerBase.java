package org.solmerio.engine.core.logging;

/**
 * Base class for loggers that implements the level methods through
 * {@link #log(ELogLevel, Object)} and {@link #log(ELogLevel, Object, Throwable)}, dropping
 * messages less severe than {@link #getMinLogLevel()}.
 */
public abstract class SolmeRioLoggerBase implements ISolmeRioLogger {

	/** Returns whether messages of the given level are passed on. */
	private boolean isEnabled(ELogLevel level) {
		return level.compareTo(getMinLogLevel()) >= 0;
	}

	/** Logs the message if the level is enabled. */
	private void logIfEnabled(ELogLevel level, Object message, Throwable throwable) {
		if (!isEnabled(level)) {
			return;
		}
		if (throwable == null) {
			log(level, message);
		} else {
			log(level, message, throwable);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		logIfEnabled(ELogLevel.DEBUG, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		logIfEnabled(ELogLevel.DEBUG, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		logIfEnabled(ELogLevel.INFO, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		logIfEnabled(ELogLevel.INFO, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		logIfEnabled(ELogLevel.WARN, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		logIfEnabled(ELogLevel.WARN, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		logIfEnabled(ELogLevel.ERROR, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		logIfEnabled(ELogLevel.ERROR, message, throwable);
	}
}
