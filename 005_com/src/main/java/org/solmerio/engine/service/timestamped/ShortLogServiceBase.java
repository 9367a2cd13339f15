package org.solmerio.engine.service.timestamped;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is a base class for services implementing the short logs API.
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of log entries between two given timestamps.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted by timestamp (ascending)", description = "Returns the entries selected by the given parameters."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success", description = "Deletes all entries in log index.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "project", description = "The project to retrieve the log entries for. " + "May be empty or '" + "All Projects" + "' to retrieve all projects.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = START_PARAMETER, description = "Timestamp for the first entry in the result list. ", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = END_PARAMETER, description = "Timestamp for the last entry in the result list. ", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MAX_RESULTS_PARAMETER, description = "Maximal number of entries returned.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = FREQUENCIES_PARAMETER, description = "If parameter this is "
				+ "true, the service returns the frequencies instead of actual logs.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = REGEX_PARAMETER, description = "If parameter this is "
				+ "set, the service returns logs whose content match the regex.", required = false)
})
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase> extends SolmeRioServiceBase {

	/**
	 * The name of the parameter specifying the start of a time interval to be returned.
	 */
	public static final String START_PARAMETER = "from";

	/**
	 * The name of the parameter specifying the end of a time interval to be returned.
	 */
	public static final String END_PARAMETER = "to";

	/**
	 * The name of the parameter specifying the maximum number of result entries in case there are more entries.
	 */
	public static final String MAX_RESULTS_PARAMETER = "max-results";

	/**
	 * The name of the parameter specifying if the frequencies of the different log level are requested.
	 */
	public static final String FREQUENCIES_PARAMETER = "frequencies";

	/**
	 * The name of the parameter specifying a regular expression by which the returned entries are filtered.
	 */
	public static final String REGEX_PARAMETER = "regex";

	/** The name of the parameter indicating if text that matches should be returned. */
	public static final String INCLUDE_MATCHES_PARAMETER = "include-matches";

	/** The name of the parameter indicating if the detailed logs should also be searched. */
	public static final String SEARCH_DETAILED_LOGS_PARAMETER = "search-detailed-logs";

	/** Minimal log level in the log to be shown. */
	protected ELogLevel minLogLevel = ELogLevel.INFO;

	/** The project from which the logs should be returned. */
	protected String project = null;

	/** Flag indicating whether the detailed logs should be searched by the regex. */
	private boolean searchDetailedLogs = false;

	/** Filter string matching entries without an analyzed commit. */
	protected static final String NO_COMMIT_FILTER_STRING = "none";

	/**
	 * Represents the frequencies of the different log levels.
	 */
	public static class ProjectLogLevelFrequencies {

		/** The project to which this frequency summary applies. */
		@JsonProperty("project")
		public final String project;

		/** Number of info messages */
		@JsonProperty("info")
		public final int info;

		/** Number of warnings. */
		@JsonProperty("warn")
		public final int warn;

		/** Number of errors. */
		@JsonProperty("error")
		public final int error;

		/** Constructor. */
		public ProjectLogLevelFrequencies(String project, int[] frequencies) {
			this.project = project;
			// The frequency array is indexed by EIndexLogLevel ordinals, so it must have at least
			// as many slots as that enum's INFO, WARN and ERROR positions require.
			this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
			this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
			this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		}

		/** Constructor which sets the log levels. */
		private ProjectLogLevelFrequencies(String project, int info, int warn, int error) {
			this.project = project;
			this.info = info;
			this.warn = warn;
			this.error = error;
		}

		/** Merges the two given frequencies and returns a new instance. */
		public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies frequency1,
				ProjectLogLevelFrequencies frequency2) {
			// Only frequencies of the same project may be merged; counts are summed per level.
			CCSMAssert.isTrue(frequency1.project.equals(frequency2.project), "Frequencies must match!");
			return new ProjectLogLevelFrequencies(frequency1.project, frequency1.info + frequency2.info,
					frequency1.warn + frequency2.warn, frequency1.error + frequency2.error);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();

		// The level and project are stored in fields because the no-argument getIndex reads them;
		// they must be set before any index access.
		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		// DELETE clears the whole index selected by level and project and ignores the GET-only
		// parameters.
		if (query.getMethod() == EHttpMethod.DELETE) {
			getPermissions().checkAccessAdministrativeServices();
			getIndex(minLogLevel, project).deleteAllEntries();
			return createSuccessResult();
		}

		query.checkMethod(EHttpMethod.GET);
		if (query.getBooleanParameter(FREQUENCIES_PARAMETER)) {
			return serializeObjectToHttp(processFrequenciesQuery(), query);
		}

		return serializeObjectToHttp(processGetQuery(query), query);
	}

	/** Find the frequency of all log levels for all projects. */
	protected List<ProjectLogLevelFrequencies> processFrequenciesQuery() throws StorageException {
		return obtainFrequencies(getIndex());
	}

	/** Find the frequency of all log levels for all projects in the given index. */
	protected static List<ProjectLogLevelFrequencies> obtainFrequencies(LogIndexesWrapper<?, ?> index)
			throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		PairList<String, LogIndexBase<?, ?>> allProjectsAndIndexes = index.getAllProjectsAndIndexes();
		for (int i = 0; i < allProjectsAndIndexes.size(); i++) {
			int[] frequencies = allProjectsAndIndexes.getSecond(i).getLogLevelFrequencies();
			String projectId = allProjectsAndIndexes.getFirst(i);
			// The internal maintenance project id is replaced by a readable label for the
			// response.
			if ("##maintenance##".equals(projectId)) {
				projectId = "Maintenance Jobs";
			}
			result.add(new ProjectLogLevelFrequencies(projectId, frequencies));
		}
		return result;
	}

	/**
	 * Evaluate query parameters and get the sorted short log entries within the given parameters, truncated to the
	 * requested maximal number of results.
	 */
	private List<? extends SHORT_LOG_ENTRY> processGetQuery(HttpQuery query) throws ServiceException, StorageException {
		query.requireParameter(MAX_RESULTS_PARAMETER);
		// The parameter is required, so the default of 100 only applies if the value is present
		// but the accessor still falls back.
		int numResults = query.getIntParameter(MAX_RESULTS_PARAMETER, 100);

		query.requireParameter(START_PARAMETER);
		long start = query.getLongParameter(START_PARAMETER, -1);

		query.requireParameter(END_PARAMETER);
		long end = query.getLongParameter(END_PARAMETER, -1);

		// This flag is instance state read later by shouldFilterDetailedLogs, so it must be set
		// before filtering runs.
		searchDetailedLogs = query.getBooleanParameter(SEARCH_DETAILED_LOGS_PARAMETER);

		return obtainEntriesBetween(getIndex(), numResults, start, end, query.getStringParameter(REGEX_PARAMETER),
				query.getBooleanParameter(INCLUDE_MATCHES_PARAMETER));
	}

	/**
	 * Find the short log entries in the given index within the given parameters. If the start timestamp is after the
	 * end timestamp, the entries are sorted from new to old, otherwise from old to new. The result is truncated to
	 * the given number of entries.
	 */
	private List<SHORT_LOG_ENTRY> obtainEntriesBetween(LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			int numResults, long startTimestamp, long endTimestamp, String regexFilter, boolean includeMatches)
			throws StorageException {

		// A start after the end selects newest-first order; the bounds are swapped so the index is
		// always queried with the lower timestamp first, e.g. from=500,to=100 queries 100..500 and
		// keeps the newest entries.
		boolean newToOld = startTimestamp > endTimestamp;
		if (newToOld) {
			long cachedTimestamp = startTimestamp;
			startTimestamp = endTimestamp;
			endTimestamp = cachedTimestamp;
		}

		List<SHORT_LOG_ENTRY> result = new ArrayList<>(index.getEntries(startTimestamp, endTimestamp, false));

		if (!StringUtils.isEmpty(regexFilter)) {
			result = filterEntriesByRegex(index, result, regexFilter, includeMatches);
		}

		return sortAndTruncateResult(result, numResults, newToOld);

	}

	/** Reduce the result to only those entries that match the given regex. */
	private List<SHORT_LOG_ENTRY> filterEntriesByRegex(LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			List<SHORT_LOG_ENTRY> result, String regexFilter, boolean includeMatches) throws StorageException {
		List<SHORT_LOG_ENTRY> filteredResult = new ArrayList<>();
		Pattern filterPattern = Pattern.compile(regexFilter, Pattern.CASE_INSENSITIVE);
		Map<Long, DetailedLogEntryBase> detailedLogs = CollectionUtils.emptyMap();
		// Detailed logs are fetched once for all entries up front, one index lookup per entry
		// timestamp, and only when detailed search is enabled; otherwise the map stays empty.
		if (shouldFilterDetailedLogs()) {
			detailedLogs = getDetailedLogs(index, result);
		}

		for (SHORT_LOG_ENTRY entry : result) {
			boolean filtered = entryIsFilteredByRegex(entry, filterPattern);
			// A short-entry match short-circuits the detailed check, so the detailed hook only
			// decides for entries that did not match on their own fields.
			if (shouldFilterDetailedLogs()) {
				filtered = filtered
						|| isDetailedLogFilteredByRegex(detailedLogs.get(entry.getTimestamp()), filterPattern);
			}
			// With includeMatches true only matching entries are kept; with false only
			// non-matching ones, so the flag inverts the filter rather than disabling it.
			if (filtered == includeMatches) {
				filteredResult.add(entry);
			}
		}

		return filteredResult;
	}

	/** Allows services to check for further properties whether the given detailed log is filtered. */
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedLogEntry, Pattern filterPattern) {
		return false;
	}

	/** Get all detailed log objects according to the given entries */
	private Map<Long, DetailedLogEntryBase> getDetailedLogs(LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			List<SHORT_LOG_ENTRY> entries) throws StorageException {
		Map<Long, DetailedLogEntryBase> timestampsToLogs = new HashMap<>();
		for (SHORT_LOG_ENTRY entry : entries) {
			long timestamp = entry.getTimestamp();
			timestampsToLogs.put(timestamp, index.getDetailedLog(timestamp));
		}
		return timestampsToLogs;
	}

	/**
	 * Returns whether detailed logs should be filtered by the regex. This is only done if the query contains the
	 * {@link #SEARCH_DETAILED_LOGS_PARAMETER} parameter.
	 */
	protected boolean shouldFilterDetailedLogs() {
		return searchDetailedLogs;
	}

	/**
	 * Returns true, if the given abstract entry contains information that shall be filtered by the given pattern. The
	 * detailed log is not filtered by given pattern.
	 */
	protected abstract boolean entryIsFilteredByRegex(SHORT_LOG_ENTRY entry, Pattern filterPattern)
			throws StorageException;

	/** Returns true, if the given {@link ShortWorkerLog} is filtered by the given pattern. */
	protected static boolean filterShortWorkerLog(ShortLogEntryBase entry, Pattern filterPattern) {
		// Callers must only pass ShortWorkerLog entries; any other subtype fails with a
		// ClassCastException here.
		ShortWorkerLog shortWorkerLog = (ShortWorkerLog) entry;
		boolean filtered = filterPattern.matcher(shortWorkerLog.getWorkerId()).find()
				|| filterPattern.matcher(shortWorkerLog.getTriggerName()).find();

		CommitDescriptor analyzedCommit = shortWorkerLog.getAnalyzedCommit();
		if (analyzedCommit != null) {
			// The commit is matched as "timestamp@branch", e.g. 1700@main, so a regex can target
			// either part or both.
			String analyzedCommitText = String.valueOf(analyzedCommit.getTimestamp()) + "@"
					+ analyzedCommit.getBranchName();
			return filtered || filterPattern.matcher(analyzedCommitText).find();
		}
		// Without an analyzed commit, the entry matches when the whole pattern text equals "none"
		// ignoring case, so users can search for entries lacking a commit.
		return filtered
				|| filterPattern.pattern().toLowerCase().equals(ShortLogServiceBase.NO_COMMIT_FILTER_STRING);
	}

	/** Sort entries according to the most current timestamps and truncate the result to the given number */
	private static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(List<T> result, int numResults,
			boolean preserveNewer) {

		if (preserveNewer) {
			Collections.sort(result, Collections.reverseOrder());
		} else {
			Collections.sort(result);
		}

		// Truncation happens after sorting, so the kept entries are the oldest in ascending mode
		// and the newest in reverse mode; a numResults of 0 yields an empty list.
		if (result.size() > numResults) {
			result = result.subList(0, numResults);
		}
		// The copy detaches the result from the backing list that subList views.
		return new ArrayList<>(result);
	}

	/** Retrieve the current log index according to the min log level and the project. */
	private LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex()
			throws StorageException {
		return getIndex(minLogLevel, project);
	}

	/**
	 * Returns the index or index wrapper for the requested minimal log level and project parameters.
	 */
	protected abstract LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel logLevel, String projectName) throws StorageException;
}
