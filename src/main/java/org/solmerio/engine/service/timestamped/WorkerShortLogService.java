/*
 * Picks the worker log indexes that a short-log query reads, and decides which entries a regex
 * filter keeps. getIndex hands the project to createIndexWrapper: an empty project reads every
 * worker log index under the root storage provider, a maintenance project reads the global worker
 * log index, and any other project reads its own index through its schema. Short entries match on
 * project name, with filterShortWorkerLog as the fallback; detailed entries match on any event's
 * processor name or message.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implements the worker-short-log service.
 */
@ASolmeRioService(id = "worker-short-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short worker log.")
public class WorkerShortLogService extends ShortLogServiceBase<ShortLogEntryBase> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortLogEntryBase, ?> getIndex(ELogLevel minLevel, String project)
			throws StorageException {

		// With no project there is no schema to look up, so null is passed and createIndexWrapper
		// takes its all-indexes branch.
		if (StringUtils.isEmpty(project)) {
			return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLevel, project, null);
		}

		SchemaAwareStorageSystem schema = null;
		// Maintenance projects are served from the global index, so no project storage system is
		// fetched and schema stays null.
		if (!Worker.isMaintenance(project)) {
			schema = getProjectStorageSystem(project);
		}

		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLevel, project, schema);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortLogEntryBase failure, Pattern regexPattern) {
		// An entry without a project name counts as a match, so it is kept without consulting
		// filterShortWorkerLog.
		boolean inRegex = true;
		String sprojectName = failure.getProjectName();
		if (sprojectName != null) {
			inRegex = regexPattern.matcher(sprojectName).find();
		}
		// Short-circuits: filterShortWorkerLog runs only when a project name exists and the
		// pattern does not find it.
		return inRegex || filterShortWorkerLog(failure, regexPattern);
	}

	/** Creates a new index wrapper object. */
	public static LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedWorkerLog> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLevel, String project,
			SchemaAwareStorageSystem schema) throws StorageException {

		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<ShortWorkerLog, DetailedWorkerLog> workerLogIndex;
			// This check must match the one in getIndex, because only the non-maintenance branch
			// uses the schema.
			if (Worker.isMaintenance(project)) {
				workerLogIndex = LogServiceUtils.getGlobalWorkerLogIndex(storageSystemProvider);
			} else {
				workerLogIndex = LogServiceUtils.getProjectWorkerLogIndex(project, schema);
			}
			return new LogIndexesWrapper<>(PairList.from(project, workerLogIndex), minLevel);
		}
		return new LogIndexesWrapper<>(LogServiceUtils.getAllWorkerLogIndexes(storageSystemProvider, false),
				minLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase logEntry, Pattern filterPattern) {

		boolean matches = false;
		// A missing detailed entry never matches.
		if (logEntry == null) {
			return matches;
		}

		for (LoggingEventTransport log : logEntry.getLoggingEvents()) {
			// Once matches is true, the || skips the pattern checks for all remaining events.
			matches = matches || (filterPattern.matcher(log.getProcessorName()).find())
					|| (filterPattern.matcher(log.getMessage()).find());
		}
		return matches;
	}
}
