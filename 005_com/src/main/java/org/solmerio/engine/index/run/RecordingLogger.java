package org.solmerio.engine.index.run;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.SolmeRioLoggerBase;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A logger using the {@link MelnevoLogAppender} to record all log events. */
public class RecordingLogger extends SolmeRioLoggerBase {

	/** The logger for actually outputting the messages. */
	private final Logger logger = LogManager.getLogger();

	/** Create a new recording logger */
	public RecordingLogger() {
		// The appender has to be initialized before logging so that events sent through this
		// logger can be counted and returned.
		MelnevoLogAppender.init();
	}

	/** {@inheritDoc} */
	@Override
	public ELogLevel getMinLogLevel() {
		// Levels below INFO are reported as disabled to callers that check this minimum.
		return ELogLevel.INFO;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object msg) {
		logger.log(level.getLog4JLevel(), msg);
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object msg, Throwable th) {
		logger.log(level.getLog4JLevel(), msg, th);
	}

	/** Returns the number of messages of a given log level. */
	public int getMessageCount(ELogLevel level) {
		// The counts come from the shared appender, so they include events from every logger it
		// records, not just this one.
		return MelnevoLogAppender.getEventCount(level.getLog4JLevel());
	}

	/** Returns the messages for this logger. */
	public UnmodifiableList<LoggingEventTransport> getMessages() {
		return CollectionUtils.asUnmodifiable(MelnevoLogAppender.getLogEventTransports());
	}
}
