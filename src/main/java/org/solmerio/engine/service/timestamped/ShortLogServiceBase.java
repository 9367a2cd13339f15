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
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the base class for services that return the short log for arbitrary
 * periods.
 *
 * When {@link #REGEX_PARAMETER} is set, it filters the selected entries by
 * searching in the properties of the entries to match the regex. By setting
 * {@link #INCLUDE_MATCHES_PARAMETER} to true, the service returns the matches
 * and for false the non-matches.
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given "
		+ "number of log entries between two given timestamps.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted by timestamp (ascending)",
				description = "Returns the entries selected by the given parameters."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success",
				description = "Deletes all entries in log index.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "min-severity",
				description = "The required severity of the returned messages "
						+ "(info, warn, error)."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "project",
				description = "The project to retrieve the log entries for. May be empty or "
						+ "'All Projects' to retrieve all projects.",
				required = false),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "from",
				description = "Timestamp for the first entry in the "
						+ "result list. ",
				required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "to",
				description = "Timestamp for the last entry in the "
						+ "result list. ",
				required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "max-results",
				description = "Maximal number of entries " + "returned.",
				required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET },
				name = ShortLogServiceBase.FREQUENCIES_PARAMETER, description = "If parameter"
						+ " this is true, the service returns the frequencies"
						+ " instead of actual logs.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ShortLogServiceBase.REGEX_PARAMETER,
				description = "If parameter this is set, the service "
						+ "returns logs whose content match the regex.",
				required = false),
		})
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase>
		extends SolmeRioServiceBase {

	/** Parameter for timestamp of first result entry. */
	public static final String START_PARAMETER = "from";

	/** Parameter for timestamp of last result entry. */
	public static final String END_PARAMETER = "to";

	/** Parameter for maximal number of results. */
	public static final String MAX_RESULTS_PARAMETER = "max-results";

	/** Parameter for whether to return frequencies of the short log entries */
	public static final String FREQUENCIES_PARAMETER = "frequencies";

	/** Parameter for regex filtering for log entries */
	public static final String REGEX_PARAMETER = "regex";

	/** Parameter for specifying whether to include the matches or not */
	public static final String INCLUDE_MATCHES_PARAMETER = "include-matches";

	/** Parameter for deciding whether to search in the detailed logs too. */
	public static final String SEARCH_DETAILED_LOGS_PARAMETER = "search-detailed-logs";

	/** The minimum log level to include in the results. */
	protected ELogLevel minLogLevel = ELogLevel.INFO;

	/** Project provided in the request, might be empty. */
	protected String project = null;

	/** Will be true if detailed logs should also be searched. */
	private boolean searchDetailedLogs = false;
	
	/** Filter string that matches worker logs without an analyzed commit. */
	protected final static String NO_COMMIT_FILTER_STRING = "none"; 

	/** {@inheritDoc} */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		// The permission check runs first, so neither DELETE nor GET does any work for a caller
		// who may not view the system status.
		getPermissions().checkViewSystemStatus();

		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		// DELETE clears every wrapped index for the project selection; the minimum log level is
		// passed along but does not narrow the deletion.
		if (query.getMethod() == EHttpMethod.DELETE) {
			getPermissions().checkAccessAdministrativeServices();
			getIndex(minLogLevel, project).deleteAllEntries();
			return createSuccessResult();
		}
		// Any method other than DELETE and GET is rejected here.
		query.checkMethod(EHttpMethod.GET);

		if (query.getBooleanParameter(FREQUENCIES_PARAMETER)) {
			return serializeObjectToHttp(processFrequenciesQuery(),
					query);
		}

		return serializeObjectToHttp(processGetQuery(query),
				query);
	}

	/**
	 * Processes the incoming query for log-level frequencies.
	 */
	protected List<ProjectLogLevelFrequencies> processFrequenciesQuery()
			throws StorageException {
		return obtainFrequencies(getIndex());
	}

	/**
	 * Creates an ordered list of the log-level frequencies of the given
	 * IndexWrapper for each project.
	 */
	protected static List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<?,?> index) throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		PairList<String, ? extends LogIndexBase<?, ?>> allProjectsAndIndexes = index
				.getAllProjectsAndIndexes();
		for (int i = 0; i < allProjectsAndIndexes.size(); ++i) {
			int[] frequencies = allProjectsAndIndexes
					.getSecond(i).getLogLevelFrequencies();
			String projectId = allProjectsAndIndexes.getFirst(i);

			// The reserved maintenance project id is replaced by a display name in the result.
			if ("##maintenance##".equals(projectId)) {
				projectId = "Maintenance Jobs";
			}

			result.add(new ProjectLogLevelFrequencies(projectId, frequencies));
		}
		return result;
	}

	/** Processes a get query. */
	private List<? extends SHORT_LOG_ENTRY> processGetQuery(HttpQuery query)
			throws ServiceException, StorageException {

		// All three parameters are required, so the defaults of 100 and -1 passed to the getters
		// are never used.
		query.requireParameter(MAX_RESULTS_PARAMETER);
		int numResults = query.getIntParameter(MAX_RESULTS_PARAMETER, 100);

		query.requireParameter(START_PARAMETER);
		long start = query.getLongParameter(START_PARAMETER, -1);

		query.requireParameter(END_PARAMETER);
		long end = query.getLongParameter(END_PARAMETER, -1);

		searchDetailedLogs = query.getBooleanParameter(SEARCH_DETAILED_LOGS_PARAMETER);

		return obtainEntriesBetween(getIndex(), numResults, start, end,
				query.getStringParameter(REGEX_PARAMETER),
				query.getBooleanParameter(INCLUDE_MATCHES_PARAMETER));
	}

	/**
	 * Obtain at most {@link #MAX_RESULTS_PARAMETER} entries between
	 * {@link #START_PARAMETER} and {@link #END_PARAMETER}. If
	 * {@link #REGEX_PARAMETER} is set, then only those entries which match the
	 * regex are retrieved.
	 */
	private List<SHORT_LOG_ENTRY> obtainEntriesBetween(
			LogIndexesWrapper<? extends SHORT_LOG_ENTRY,?> index, int numResults, long startTimestamp,
			long endTimestamp, String regexFilter, boolean includeMatches)
					throws StorageException {
		// If from is greater than to, the bounds are swapped so the index still gets an ascending
		// range. The swap is remembered so that newest entries come first and survive truncation;
		// for example, from=200 and to=100 queries 100..200 and keeps the newest max-results
		// entries.
		boolean newToOld = startTimestamp > endTimestamp;
		if (newToOld) {
			long cachedTimestamp = startTimestamp;
			startTimestamp = endTimestamp;
			endTimestamp = cachedTimestamp;
		}
		List<SHORT_LOG_ENTRY> result = new ArrayList<>(
				index.getEntries(startTimestamp, endTimestamp, false));
		// If there is no regex, whether we should return those entries that
		// match the regex doesn't matter.
		if (!StringUtils.isEmpty(regexFilter)) {
			result = filterEntriesByRegex(index, result, regexFilter, includeMatches);
		}
		return sortAndTruncateResult(result, numResults, newToOld);
	}

	/** Filter the entries based on the given regex. */
	private List<SHORT_LOG_ENTRY> filterEntriesByRegex(
			LogIndexesWrapper<? extends SHORT_LOG_ENTRY,?> index, List<SHORT_LOG_ENTRY> result, String regexFilter,
			boolean includeMatches) throws StorageException {
		List<SHORT_LOG_ENTRY> filteredResult = new ArrayList<>();
		Pattern filterPattern = Pattern.compile(regexFilter,
				Pattern.CASE_INSENSITIVE);
		// Detailed logs are fetched only when requested, because this means one lookup for every
		// entry.
		Map<Long,DetailedLogEntryBase> detailedLogs = CollectionUtils.emptyMap();
		if (shouldFilterDetailedLogs()) {
			detailedLogs = getDetailedLogs(index, result);
		}
		for (SHORT_LOG_ENTRY entry : result) {
			boolean filtered = entryIsFilteredByRegex(entry, filterPattern);
			if (shouldFilterDetailedLogs()) {
				 filtered = filtered || isDetailedLogFilteredByRegex(detailedLogs.get(entry.getTimestamp()), filterPattern);
			}
			// An entry is kept when its match status equals includeMatches, so false returns
			// exactly the entries that did not match.
			if (filtered == includeMatches) {
				filteredResult.add(entry);
			}
		}
		return filteredResult;
	}

	/** Returns whether the given regex pattern does match the given detailed log. Subclasses may override this
	 * method if they support filtering of detailed logs.
	 * @return <code>false</code> per default. */
	@SuppressWarnings("unused")
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedLogEntry, Pattern filterPattern) {
		return false;
	}

	/** Returns a map  of timestamps to the respective detailed log entry. */
	private Map<Long, DetailedLogEntryBase> getDetailedLogs(
			LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			List<SHORT_LOG_ENTRY> entries) throws StorageException {
		// Keyed by timestamp, so if two entries share a timestamp only one detailed log is kept,
		// and the last one written wins.
		Map<Long, DetailedLogEntryBase> timestampsToLogs = new HashMap<>();
		for (SHORT_LOG_ENTRY entry : entries) {
			long timestamp = entry.getTimestamp();
			timestampsToLogs.put(timestamp, index.getDetailedLog(timestamp));
		}
		return timestampsToLogs;
	}

	/** Should the detailed logs be searched too. */
	protected boolean shouldFilterDetailedLogs() {
		return searchDetailedLogs;
	}

	/**
	 * Should return whether the given entry is filtered by the given regex
	 * filter. Implementing classes should consider their specific properties.
	 */
	protected abstract boolean entryIsFilteredByRegex(SHORT_LOG_ENTRY entry,
			Pattern filterPattern) throws StorageException;

	/**
	 * Returns whether the given {@link ShortWorkerLog} is filtered by the given
	 * regex filter.
	 *
	 * Filters workerId, triggerName and the Commit of the given ShortWorkerLog.
	 */
	protected static boolean filterShortWorkerLog(ShortLogEntryBase entry,
			Pattern filterPattern) {

		// The caller must pass a ShortWorkerLog; any other type makes this cast throw a
		// ClassCastException.
		ShortWorkerLog shortWorkerLog = (ShortWorkerLog) entry;

		boolean filtered = filterPattern.matcher(shortWorkerLog.getWorkerId())
				.find()
				|| filterPattern.matcher(shortWorkerLog.getTriggerName())
						.find();

		CommitDescriptor analyzedCommit = shortWorkerLog.getAnalyzedCommit();
		if (analyzedCommit != null) {
			// The commit is matched as text of the form timestamp@branch, for example
			// 1500000000000@master.
			String analyzedCommitText = String.valueOf(analyzedCommit
					.getTimestamp())
					+ "@" + analyzedCommit.getBranchName();

			filtered = filtered
					|| filterPattern.matcher(analyzedCommitText).find();
		} else {
			// An entry without a commit matches only when the whole regex is literally "none" in
			// any case. That comparison is done on the pattern text, not as a regex match.
			filtered = filtered || filterPattern.pattern().toLowerCase()
					.equals(NO_COMMIT_FILTER_STRING);
		}

		return filtered;
	}

	/** Sorts and truncates the list to the number of results requested. */
	private static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(
			List<T> result, int numResults,
			boolean preserveNewer) {
		if (preserveNewer) {
			// Sorting happens before truncation, so the direction decides which end is kept:
			// reverse order keeps the newest entries, ascending order keeps the oldest.
			Collections.sort(result, Collections.reverseOrder());
		} else {
			Collections.sort(result);
		}
		if (result.size() > numResults) {
			result = result.subList(0, numResults);
		}
		// The result is copied so that callers do not receive a view backed by the larger list.
		return new ArrayList<>(result);
	}

	/** Returns the relevant log indexes. */
	private LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex()
			throws StorageException {
		return getIndex(minLogLevel, project);
	}

	/** Returns the relevant log indexes. */
	protected abstract LogIndexesWrapper<? extends SHORT_LOG_ENTRY,? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException;

	/**
	 * Immutable class representing a project's log level frequencies.
	 */
	@ExportToJavaScript
	public static class ProjectLogLevelFrequencies {

		/** The project id **/
		@JsonProperty("project")
		public final String project;

		/** The frequency of the info level for a project **/
		@JsonProperty("info")
		public final int info;

		/** The frequency of the warn level for a project **/
		@JsonProperty("warn")
		public final int warn;

		/** The frequency of the error level for a project **/
		@JsonProperty("error")
		public final int error;

		/** Constructor. */
		public ProjectLogLevelFrequencies(String project, int[] frequencies) {

			this.project =  project;
			// The array is indexed by the ordinal of the index log level, so it must be long
			// enough to hold the INFO, WARN and ERROR positions.
			this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
			this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
			this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		}

		/** Constructor without transformations. */
		private ProjectLogLevelFrequencies(String project, int info, int warn,
				int error) {
			this.project =  project;
			this.info = info;
			this.warn = warn;
			this.error = error;
		}

		/**
		 * Creates a new {@link ProjectLogLevelFrequencies}, that represents the
		 * sum of the given Frequency-objects
		 */
		public static ProjectLogLevelFrequencies merge(
				ProjectLogLevelFrequencies frequency1,
				ProjectLogLevelFrequencies frequency2) {
			// Only frequencies of the same project may be merged; the counts are summed field by
			// field.
			CCSMAssert.isTrue(frequency1.project.equals(frequency2.project),
					"Frequencies must match!");

			return new ProjectLogLevelFrequencies(frequency1.project,
					frequency1.info + frequency2.info,
					frequency1.warn + frequency2.warn,
					frequency1.error + frequency2.error);
		}	
	}
}
