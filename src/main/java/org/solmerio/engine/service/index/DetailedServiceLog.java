package org.solmerio.engine.service.index;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** 
 * Detailed log used by service framework. 
 */
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public DetailedServiceLog(long timestamp,
			Collection<LoggingEventTransport> loggingEvents) {
		super(timestamp, loggingEvents);
	}

	/** Returns the unmodifiable list of logging events for this log. */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

}
