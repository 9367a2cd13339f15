package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.LimitedWriter;

/**
 * Generic service that is used for downloading log views. It can download logs
 * for all projects, but filter it down to a certain project.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file.", description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(name = "max-results", description = "The maximum number of log entries to retrieve. It is highly recommended to set this parameter. If the result list is too large, the list is truncated at the end (if newestEntriesFirst is true, then the oldest entries are truncated).", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "project", description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "from", description = "Timestamp for the first entry in the result list. Default is 0.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "to", description = "Timestamp for the last entry in the result list. Default is Long.MAX_VALUE.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "newestEntriesFirst", description = "Indicates whether entries should be sorted with the newest or oldest timestamp first. Default is true.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "entryFilteringRegex", description = "Regex used to filter log entries (default is to include all)", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "includeMatches", description = "Whether matches with the regex should be included or not (default is true)", required = false) })
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> extends SolmeRioServiceBase {

	/** Project parameter. */
	/* package */static final String PROJECT_PARAMETER = "project";

	/** Max results to be returned from the log. */
	/* package */ static final String MAX_RESULTS_PARAMETER = "max-results";

	/** Max characters to be returned. */
	/* package */ static final String MAX_CHARS_PARAMETER = "max-chars";

	/**
	 * The number of milliseconds to add/subtract when scanning for log entries
	 */
	private static final long DEFAULT_START_INTERVAL = 1000;

	/**
	 * Parameter name for a starting timestamp for the first element in the
	 * returned list
	 */
	public static final String START_TIMESTAMP_PARAMETER = "from";

	/**
	 * Parameter name for a ending timestamp for the last element in the
	 * returned list
	 */
	public static final String END_TIMESTAMP_PARAMETER = "to";

	/**
	 * Parameter name for a flag indicating whether the newest or the oldest
	 * entries should be returned in the result list
	 */
	public static final String NEWEST_ENTRIES_FIRST = "newestEntriesFirst";

	/**
	 * Regex with which log entries are filtered, see
	 * {@link #getEntriesAsString(ELogLevel, String, int, int, long, long, boolean, String, boolean)}
	 */
	public static final String LOG_ENTRY_FILTER_REGEX = "entryFilteringRegex";

	/**
	 * Parameter name for a flag indicating whether only log entries that match
	 * the regex of {@link #LOG_ENTRY_FILTER_REGEX} should be included (=
	 * <code>true</code>) or only those which don't match (= <code>false</code>).
	 * Will be ignored if {@link #LOG_ENTRY_FILTER_REGEX} is not set.
	 */
	public static final String INCLUDE_REGEX_MATCHING_LOG_ENTRIES = "includeMatches";

	/** Date format used for the filters comment */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The permission is checked before any parameter is parsed or any index is touched.
		getPermissions().checkViewSystemStatus();

		ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
		String project = LogServiceUtils.getProject(query);

		// -1 means unlimited
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);
		// Any negative maxChars means unlimited. A value of 0 is a real limit and yields a writer
		// capped at zero characters.
		int maxChars = query.getIntParameter(MAX_CHARS_PARAMETER, -1);

		// A negative "from" is clamped to 0. A request with from=-5 therefore still counts as "no
		// start" for the fast path below.
		long start = Math.max(query.getLongParameter(START_TIMESTAMP_PARAMETER, 0L), 0);
		// Long.MAX_VALUE means no upper bound. Outside the fast path it is later clamped to the
		// current time.
		long end = query.getLongParameter(END_TIMESTAMP_PARAMETER, Long.MAX_VALUE);
		boolean newestEntriesFirst = query.getBooleanParameter(NEWEST_ENTRIES_FIRST, true);

		// A null and an empty regex are treated alike: no filtering, and includeMatches is
		// ignored.
		String logEntryFilterRegex = query.getStringParameter(LOG_ENTRY_FILTER_REGEX);
		boolean includeMatchingEntries = query.getBooleanParameter(INCLUDE_REGEX_MATCHING_LOG_ENTRIES, true);

		String resultString = getEntriesAsString(minLogLevel, project, maxResults, maxChars, start, end, newestEntriesFirst, logEntryFilterRegex, includeMatchingEntries);

		// Served as a .txt download named by the subclass.
		Map<String, String> fileDownloadHeader = HttpResult.getFileDownloadHeader(getExportedFilename(), "txt");
		return new HttpResult(EMimeType.PLAIN, resultString, fileDownloadHeader);
	}

	/** Returns the filename for the exported log. */
	protected abstract String getExportedFilename();

	/**
	 * Method which allows to retrieve the log entries as a string.
	 *
	 * @param minLogLevel
	 *            Specifies the minimal level of the returned messages (info,
	 *            warn, error).
	 * @param project
	 *            Specifies the project to retreive the log buffer for. May be
	 *            empty or "All Projects" to retreive all projects.
	 * @param maxResults
	 *            The maximum number of log entries to retreive. It is highly
	 *            recommended to set this parameter. If the result list is too
	 *            large, the list is truncated at the end (if
	 *            <code>newestEntriesFirst</code> is true, then the oldest
	 *            entries are truncated).
	 * @param maxChars
	 *            The maximum number of characters returned. See maxResults.
	 * @param start
	 *            Timestamp for the first entry in the result list
	 * @param end
	 *            Timestamp for the last entry in the result list.
	 * @param newestEntriesFirst
	 *            indicates whether entries should be sorted with the newst or
	 *            the oldest timestamp first
	 * @param logEntryFilterRegex
	 *            Regular expression used to filter the log entries. Only log
	 *            entries that match this regex are returned (see below for the
	 *            exact semantics). If this parameter is empty all log entries
	 *            are included.
	 * @param includeRegexMatches
	 *            Whether to include those entries that match the regex or those that do not match.
	 *            Will be ignored if logEntryFilterRegex is empty.
	 */
	public String getEntriesAsString(ELogLevel minLogLevel, String project, int maxResults, int maxChars, long start,
			long end, boolean newestEntriesFirst, String logEntryFilterRegex, boolean includeRegexMatches) throws StorageException {
		
		// The log level and the project are applied by choosing the index; no further level
		// filtering happens here.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = getLogIndex(minLogLevel, project);

		List<SHORT_LOG_ENTRY> logEntries;
		// If results are unlimited and neither a time range nor a regex filter
		// is given, a faster path is used that simply retrieves all entries.
		if (maxResults == -1 && start == 0 && end == Long.MAX_VALUE && StringUtils.isEmpty(logEntryFilterRegex)) {
			// Fast path: a single query over the whole range. Only exactly -1 takes it. Other
			// negative maxResults values are also unlimited, but they go through the windowed
			// search. Here end stays Long.MAX_VALUE, and that value appears in the header line.
			logEntries = new ArrayList<>(getAllLogEntriesBetween(0, Long.MAX_VALUE, newestEntriesFirst, index));
		} else {
			// Make sure the end timestamp does not exceed the current time
			end = Math.min(Instant.now().toEpochMilli(), end);
			logEntries = getEntries(index, maxResults, start, end, newestEntriesFirst, logEntryFilterRegex, includeRegexMatches);
		}

		Writer out;
		// Only a negative maxChars means unlimited.
		if (maxChars >= 0) {
			out = new LimitedWriter(new StringWriter(), maxChars);
		} else {
			out = new StringWriter();
		}

		// The header line goes through the same writer, so it counts toward maxChars.
		PrintWriter writer = new PrintWriter(out);
		writer.print(printFiltersToCommentLine(maxResults, maxChars, start, end, newestEntriesFirst,
				logEntryFilterRegex, includeRegexMatches));
		writeEntries(index, writer, logEntries);

		// Flush so that everything printed reaches the underlying writer before it is read.
		writer.flush();
		return out.toString();
	}

	/**
	 * Retrieves all entries (up to maxResults many) that lie between timestamps
	 * start and end (inclusive). This is a bit smarter than just retrieving
	 * them all, in case start and end are both really big or small.
	 *
	 * For that purpose we use an interval [t-x, t], find out how many events
	 * happen in it and if it's more (or equal) than maxResults entries, newest
	 * entries come first and no regex filter is given, return the truncated
	 * result. Otherwise double the interval [t-y, t-x] and do the whole thing
	 * again, until start is reached.
	 * 
	 * This method modifies the list of entries and sorts it based on the
	 * parameters!
	 */
	private List<SHORT_LOG_ENTRY> getEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, int maxResults,
			long start, long end, boolean newestEntriesFirst, String logEntryFilterRegex, boolean includeRegexMatches)
			throws StorageException {

		// The first window covers 1000 ms ending at end. Each later window doubles in width and
		// moves further into the past.
		long interval = DEFAULT_START_INTERVAL;

		long upper = end;
		// Windows are clamped at start, so no entry older than start is fetched.
		long lower = Math.max(start, upper - interval);

		Pattern entryMatchingPattern;
		if (!StringUtils.isEmpty(logEntryFilterRegex)) {
			// Matching is case-insensitive. An invalid regex throws PatternSyntaxException here,
			// before any entries are fetched.
			entryMatchingPattern = Pattern.compile(logEntryFilterRegex, Pattern.CASE_INSENSITIVE);
		} else {
			entryMatchingPattern = null;
		}

		List<SHORT_LOG_ENTRY> result = new ArrayList<>(
				getAllLogEntriesBetween(lower, upper, newestEntriesFirst, index));

		// Example with end = E: [E-1000, E], [E-3000, E-1000], [E-7000, E-3000], [E-15000,
		// E-7000], and so on. A full range therefore needs only about log2((end - start) / 1000)
		// queries. The size compared here is counted before the regex filter is applied, so with
		// a regex, or with oldest entries first, the whole range is collected. Otherwise, with
		// maxResults = 0 the loop never runs, and truncation later empties the first window's
		// result.
		while ((maxResults < 0 || !newestEntriesFirst || entryMatchingPattern != null
				|| result.size() < maxResults) && lower > start) {
			upper = lower;
			interval *= 2;
			lower = Math.max(start, lower - interval);

			result.addAll(getAllLogEntriesBetween(lower, upper, newestEntriesFirst, index));
		}

		// The filter runs once over all collected windows. With includeRegexMatches false,
		// matching entries are dropped.
		if (!StringUtils.isEmpty(logEntryFilterRegex)) {
			result = CollectionUtils.filter(result,
					entry -> includeRegexMatches == logEntryMatchesRegex(entryMatchingPattern, entry));
		}

		// Entries from several windows are concatenated, so they must be sorted before truncating.
		return sortAndTruncateResult(result, newestEntriesFirst, maxResults);
	}

	/**
	 * Returns all log entries between a lower and an upper timestamp. Entries with
	 * timestamps equal the lower and upper bound will be included.
	 */
	private List<SHORT_LOG_ENTRY> getAllLogEntriesBetween(long lowerTimestamp, long upperTimestamp,
			boolean newestEntriesFirst, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		return index.getEntries(lowerTimestamp, upperTimestamp, newestEntriesFirst);
	}

	/**
	 * Makes number a formatted date.
	 */
	protected static synchronized String formatTimestamp(long timestamp) {
		// synchronized because the static SimpleDateFormat is shared and is not thread-safe.
		return DATE_FORMAT.format(new Date(timestamp));
	}

	/**
	 * Sorts the result list in place and truncates it to at most maxResults
	 * entries.
	 */
	private List<SHORT_LOG_ENTRY> sortAndTruncateResult(List<SHORT_LOG_ENTRY> result, boolean newestEntriesFirst,
			int maxResults) {
		// Uses the entry type's natural order, reversed when the newest entries should come first.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		Collections.sort(result, entryComparator);

		if (maxResults >= 0 && result.size() > maxResults) {
			// subList returns a view backed by the sorted list, not a copy.
			result = result.subList(0, maxResults);
		}
		return result;
	}

	/** Prints the given filter parameter to a comment line. */
	private static String printFiltersToCommentLine(int maxResults, int maxChars, long start, long end,
			boolean newestEntriesFirst, String regex, boolean included) {
		String sorting;
		if (newestEntriesFirst) {
			sorting = "newest first";
		} else {
			sorting = "oldest first";
		}

		String stringInclude;
		if (included) {
			stringInclude = "included";
		} else {
			stringInclude = "excluded";
		}
		
		String maxResultsString = String.valueOf(maxResults);
		// A negative maxResults is printed as "unlimited", matching how it is treated when
		// searching.
		if (maxResults < 0) {
			maxResultsString = "unlimited";
		}

		String maxCharsString = String.valueOf(maxChars);
		if (maxChars < 0) {
			maxCharsString = "unlimited";
		}
		
		// The line ends with a newline so the entries start on their own line. A null regex is
		// printed as "null".
		return "Filters: " + "Max results: " + maxResultsString + ", max characters: " + maxCharsString + ", "
				+ "start date " + new Date(start).toString() + " (timestamp " + start + "), " + "oldest date: "
				+ new Date(end).toString() + " (timestamp " + end + ")" + ", sorting: " + sorting + ", regex: " + regex
				+ " (matching entries are " + stringInclude + ")" + "\n";
	}

	/**
	 * Method for checking if a single log entry matches the pattern given by
	 * {@link #LOG_ENTRY_FILTER_REGEX}.
	 */
	protected abstract boolean logEntryMatchesRegex(Pattern pattern, SHORT_LOG_ENTRY logEntry);

	/**
	 * Writes the entries that should be written to the writer.
	 */
	protected abstract void writeEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, PrintWriter writer,
			List<SHORT_LOG_ENTRY> logEntries) throws StorageException;
	
	
	/**
	 * Returns the LogIndex responsible for this project and log level.
	 */
	protected abstract LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException;
}
