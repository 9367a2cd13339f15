package org.solmerio.engine.index.run;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A logger that also records the messages logged, e.g. for storing them in a worker log. */
public interface IRecordingLogger extends ISolmeRioLogger {

	/** Returns the number of messages recorded with the given level. */
	int getMessageCount(ELogLevel level);

	/** Returns the recorded messages. */
	UnmodifiableList<LoggingEventTransport> getMessages();
}
