package org.solmerio.engine.core.logging.testutils;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.SolmeRioLoggerBase;

/**
 * A logger for code that needs an {@link org.solmerio.engine.core.logging.ISolmeRioLogger} but
 * whose messages are not wanted: it drops every message.
 */
public class LoggerMock extends SolmeRioLoggerBase {

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		// messages are dropped
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message, Throwable throwable) {
		// messages are dropped
	}

	/** {@inheritDoc} */
	@Override
	public ELogLevel getMinLogLevel() {
		return ELogLevel.TRACE;
	}
}
