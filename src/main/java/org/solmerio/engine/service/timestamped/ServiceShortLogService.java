/*
 * Serves short service log entries by handing ShortLogServiceBase a LogIndexesWrapper built from
 * the root storage system provider. It also defines how the regex filter matches a short entry
 * and, when detailed search is on, the messages of its detailed log. The public static
 * createIndexWrapper builds the same wrapper without needing a service instance.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service provides access to the service (short) log.
 */
@ASolmeRioService(id = "service-short-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short service log.")
public class ServiceShortLogService extends ShortLogServiceBase<ShortServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortServiceLog,? extends DetailedServiceLog> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The root provider is used rather than a per-project one, because createIndexWrapper
		// itself resolves the project to one index or to all of them.
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(),
				minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortServiceLog entry,
			Pattern filterPattern) {
		// Uses find, so a match anywhere in a field counts, and the first matching field of the
		// four ends the check; the base class then keeps or drops the entry according to
		// include-matches.
		return filterPattern.matcher(entry.getHttpMethod()).find()
				|| filterPattern.matcher(entry.getTarget()).find()
				|| filterPattern.matcher(entry.getUsername()).find()
				|| filterPattern.matcher(entry.getParameters()).find();
	}


	/**
	 * Creates a {@link LogIndexesWrapper} that also contains a given min-log level.
	 */
	public static LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel, String project)
			throws StorageException {

		// An empty project skips this branch and yields a wrapper over every service log index.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<ShortServiceLog, DetailedServiceLog> logIndex;
			// The maintenance marker reads the global service log index, but the wrapper still
			// lists it under the marker, which obtainFrequencies renames to Maintenance Jobs.
			if ("##maintenance##".equals(project)) {
				logIndex =
						LogServiceUtils.getGlobalServiceLogIndex(storageSystemProvider);
			} else {
				logIndex =
						LogServiceUtils.getProjectServiceLogIndex(storageSystemProvider, project);
			}
			// A single pair, so a frequencies query reports exactly one project.
			return new LogIndexesWrapper<ShortServiceLog, DetailedServiceLog>(
					PairList.from(project, logIndex), minLogLevel);
		}

		// Here the project/index pairs come straight from LogServiceUtils, one per pair it
		// returns.
		return new LogIndexesWrapper<ShortServiceLog, DetailedServiceLog>(
				LogServiceUtils.getAllServiceLogIndexes(storageSystemProvider), minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedServiceLog,
			Pattern filterPattern) {
		boolean filtered = false;
		// A null detailed log is expected: getDetailedLog returns null when no wrapped index has
		// an entry at that timestamp, and such an entry simply does not match here.
		if (detailedServiceLog == null) {
			return filtered;
		}
		for (LoggingEventTransport loggingEventTransport : detailedServiceLog.getLoggingEvents()) {
			// The OR stops calling the matcher once one message has matched. With messages "ok"
			// and "Timeout" and pattern "time", the second message matches because the base class
			// compiles the pattern case-insensitively.
			filtered = filtered || filterPattern.matcher(loggingEventTransport.getMessage()).find();
		}
		return filtered;
	}

}
