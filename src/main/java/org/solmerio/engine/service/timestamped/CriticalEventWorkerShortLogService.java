/*
 * Serves short critical event worker log entries. Regex filtering is delegated to an inherited
 * worker-log filter. The static createIndexWrapper picks either one worker log index for a named
 * project or all worker log indexes. The critical event short log service also calls that factory
 * to add worker counts to its own frequencies.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "critical-event-worker-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event worker log.")
public class CriticalEventWorkerShortLogService extends ShortLogServiceBase<ShortLogEntryBase> {

	@Override
	protected LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	@Override
	protected boolean entryIsFilteredByRegex(ShortLogEntryBase entry, Pattern filterPattern) {
		// Matching is delegated to the inherited filterShortWorkerLog instead of being checked
		// field by field here.
		return filterShortWorkerLog(entry, filterPattern);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldFilterDetailedLogs() {
		return false;
	}

	/** Creates the wrapper for the worker indexes in the given system. */
	public static LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel, String project)
			throws StorageException {
		
		// A non-empty project yields a wrapper holding exactly one index, keyed by the project
		// string unchanged. The short service's merge relies on that key.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<?, ?> globalCriticalEventWorkerLogIndex;
			// The global worker index is chosen when Worker.isMaintenance accepts the project
			// string. Otherwise the project's own critical event worker index is used.
			if (Worker.isMaintenance(project)) {
				globalCriticalEventWorkerLogIndex = LogServiceUtils
						.getGlobalCriticalEventWorkerLogIndex(storageSystemProvider);
			} else {
				globalCriticalEventWorkerLogIndex = LogServiceUtils
						.getProjectCriticalEventWorkerLogIndex(storageSystemProvider, project);
			}

			return new LogIndexesWrapper<>(PairList.from(project, globalCriticalEventWorkerLogIndex), minLogLevel);
		}

		// Without a project, all worker log indexes are listed, typed as ShortWorkerLog and
		// DetailedWorkerLog, and each keeps the key supplied by LogServiceUtils.
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllWorkerLogIndexes(storageSystemProvider, true);
		return new LogIndexesWrapper<>(allWorkerLogIndexes, minLogLevel);
	}
}
