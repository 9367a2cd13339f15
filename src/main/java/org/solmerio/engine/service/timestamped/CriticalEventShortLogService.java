/*
 * Serves short critical event log entries. The createIndexWrapper factory picks either one index
 * for a given project or all critical event indexes. Regex filtering is checked against the text
 * fields of each entry. For frequency queries, the counts from this service log are combined with
 * the counts from the critical event worker log. The two lists are joined by their project key, so
 * both factories must key the same project with the same string. The minLogLevel and project used
 * there are inherited fields, not parameters.
 */
package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "critical-event-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event service log.")
public class CriticalEventShortLogService extends ShortLogServiceBase<ShortLogEntryBase> {

	@Override
	protected LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// Indexes are always resolved from the root storage provider, whatever the request scope.
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	@Override
	protected boolean entryIsFilteredByRegex(ShortLogEntryBase entry, Pattern filterPattern) {
		// Every entry passed here must be a ShortCriticalEventLog, or the cast throws
		// ClassCastException.
		ShortCriticalEventLog shortCriticalEventLog = (ShortCriticalEventLog) entry;

		// Each matcher uses find, so a match anywhere inside a field is enough. The first field
		// that matches ends the check through short-circuit evaluation.
		return filterPattern.matcher(shortCriticalEventLog.getHttpMethod()).find()
				|| filterPattern.matcher(shortCriticalEventLog.getUsername()).find()
				|| filterPattern.matcher(shortCriticalEventLog.getTarget()).find()
				|| filterPattern.matcher(shortCriticalEventLog.getEventMessage()).find()
				|| filterPattern.matcher(shortCriticalEventLog.getParameters()).find();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldFilterDetailedLogs() {
		return false;
	}

	@Override
	protected List<ProjectLogLevelFrequencies> processFrequenciesQuery() throws StorageException {
		// The base class computes the counts for the service indexes. The worker counts below are
		// built with the same level and project, so both lists cover the same scope.
		List<ProjectLogLevelFrequencies> serviceFrequencies = super.processFrequenciesQuery();
		List<ProjectLogLevelFrequencies> workerFrequencies = obtainFrequencies(CriticalEventWorkerShortLogService
				.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project));

		return mergeFrequencies(serviceFrequencies, workerFrequencies);
	}

	/** Combines frequencies from service and worker to the final result. */
	private static List<ProjectLogLevelFrequencies> mergeFrequencies(
			List<ProjectLogLevelFrequencies> serviceFrequencies, List<ProjectLogLevelFrequencies> workerFrequencies) {
		// Collectors.toMap throws IllegalStateException if two worker entries share a project key,
		// so each project may appear at most once in the worker list.
		Map<String, ProjectLogLevelFrequencies> workerFrequenciesByProject = workerFrequencies.stream()
				.collect(Collectors.toMap(f -> f.project, f -> f));

		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		for (ProjectLogLevelFrequencies frequency : serviceFrequencies) {
			// Removing the matched worker entry marks it as consumed, so the second loop will not
			// add it again.
			ProjectLogLevelFrequencies otherFrequency = workerFrequenciesByProject.remove(frequency.project);
			if (otherFrequency == null) {
				// no other projects or global maintenance log
				result.add(frequency);
			} else {
				// Example: with service [A, B] and worker [B, C], the result is A unchanged, then
				// B merged from both lists, then C from the second loop.
				result.add(ProjectLogLevelFrequencies.merge(frequency, otherFrequency));
			}
		}

		// keep other frequencies, but only those which are not global / project
		// logs
		for (ProjectLogLevelFrequencies frequency : workerFrequencies) {
			// Only worker entries still in the map are added, which means projects the service
			// list did not contain. They keep the worker list's order and come after all
			// service-derived entries.
			if (workerFrequenciesByProject.containsKey(frequency.project)) {
				result.add(frequency);
			}
		}

		return result;
	}

	/** Creates the wrapper for the project indexes in the given system. */
	public static LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel, String project)
			throws StorageException {

		// A non-empty project yields a wrapper with a single index keyed by the project string as
		// given.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<?, ?> globalCriticalEventLogIndex;
			// The maintenance marker maps to the global critical event index rather than to a
			// project index.
			if ("##maintenance##".equals(project)) {
				globalCriticalEventLogIndex = LogServiceUtils.getGlobalCriticalEventLogIndex(storageSystemProvider);
			} else {
				globalCriticalEventLogIndex = LogServiceUtils
						.getProjectCriticalEventLogIndex(storageSystemProvider, project);
			}

			return new LogIndexesWrapper<>(PairList.from(project, globalCriticalEventLogIndex), minLogLevel);
		}
		// With no project, every critical event index is wrapped, each paired with the key that
		// LogServiceUtils assigns it.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllCriticalEventLogIndexes(storageSystemProvider),
				minLogLevel);
	}
}
