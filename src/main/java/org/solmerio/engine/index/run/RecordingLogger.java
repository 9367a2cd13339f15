package org.solmerio.engine.index.run;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.SolmeRioLoggerBase;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Log forwarder that also collects messages into a working memory appender. */
public class RecordingLogger extends SolmeRioLoggerBase implements IRecordingLogger {

	/** Our real logger. */
	private final Logger logger = LogManager.getLogger();

	/** Constructor. */
	public RecordingLogger() {
		// The shared appender is initialized so that the counts and messages read below come from
		// it.
		MelnevoLogAppender.init();
	}

	/** Returns the minimal log level, which is {@link ELogLevel#INFO}. */
	public ELogLevel getMinLogLevel() {
		return ELogLevel.INFO;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		// Messages go to log4j; the recorded copies come from the appender, not from this class.
		logger.log(level.getLog4JLevel(), message);
	}

	/** Logs the given message and throwable with the given level. */
	public void log(ELogLevel level, Object message, Throwable throwable) {
		logger.log(level.getLog4JLevel(), message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public int getMessageCount(ELogLevel level) {
		// The count is read from the shared appender, so it also includes events from other
		// loggers that reach it.
		return MelnevoLogAppender.getEventCount(level.getLog4JLevel());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<LoggingEventTransport> getMessages() {
		// The returned list is an unmodifiable view of what the appender returns.
		return CollectionUtils.asUnmodifiable(MelnevoLogAppender.getLogEventTransports());
	}
}
