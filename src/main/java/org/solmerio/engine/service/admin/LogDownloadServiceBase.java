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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.LimitedWriter;

/**
 * Base class for log download services.
 * 
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file.", description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogServiceUtils.MIN_SEVERITY_PARAMETER, description = "The required severity of the returned messages (info, warn, error)."),

@ASolmeRioServiceParameterDoc(name = LogDownloadServiceBase.MAX_RESULTS_PARAMETER, description = "The maximum number of log entries to retrieve. It is highly recommended to set this parameter. If the result list is too large, the list is truncated at the end (if newestEntriesFirst is true, then the oldest entries are truncated).", required = false),

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogServiceUtils.PROJECT_PARAMETER, description = "The project to retrieve the log entries for. May be empty or '"
        + LogServiceUtils.ALL_PROJECTS + "' to retrieve all projects.", required = false),

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.START_TIMESTAMP_PARAMETER, description = "Timestamp for the first entry in the result list. Default is 0.", required = false),

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.END_TIMESTAMP_PARAMETER, description = "Timestamp for the last entry in the result list. Default is Long.MAX_VALUE.", required = false),

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.NEWEST_ENTRIES_FIRST, description = "Indicates whether entries should be sorted with the newest or oldest timestamp first. Default is true.", required = false),

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.LOG_ENTRY_FILTER_REGEX, description = "Regex used to filter log entries (default is to include all)", required = false),

@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.INCLUDE_REGEX_MATCHING_LOG_ENTRIES, description = "Whether matches with the regex should be included or not (default is true)", required = false), })
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
        extends SolmeRioServiceBase {

    /** Parameter key for the project to retrieve log entries for */
    static final String PROJECT_PARAMETER = "project";

    /** Parameter key for limiting number of returned results */
    static final String MAX_RESULTS_PARAMETER = "max-results";

    /** Parameter key for limiting number of returned characters */
    static final String MAX_CHARS_PARAMETER = "max-chars";

    /**
     * Default interval for queries on the log index. Needs to be expanded for
     * repeated requests. Interval is in ms.
     */
    private static final long DEFAULT_START_INTERVAL = 1000;

    /** Key for start timestamp parameter */
    public static final String START_TIMESTAMP_PARAMETER = "from";

    /** Key for end timestamp parameter */
    public static final String END_TIMESTAMP_PARAMETER = "to";

    /** Key for parameter to indicate whether the newest entries come first. */
    public static final String NEWEST_ENTRIES_FIRST = "newestEntriesFirst";

    /**
     * Key for parameter containing regex to filter log entries. If null, no
     * filtering occurs.
     */
    public static final String LOG_ENTRY_FILTER_REGEX = "entryFilteringRegex";

    /** Key for parameter indicating whether to include regex matching entries. */
    public static final String INCLUDE_REGEX_MATCHING_LOG_ENTRIES = "includeMatches";

    /** The date format used for formatting timestamps */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
        // Only callers allowed to view the system status may download logs; the check runs before
        // any parameter is read or any index is opened.
        getPermissions().checkViewSystemStatus();

        ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
        String project = LogServiceUtils.getProject(query);
        // A missing limit parameter yields -1, which every later check treats as "no limit".
        int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);
        int maxChars = query.getIntParameter(MAX_CHARS_PARAMETER, -1);
        // Negative start timestamps are clamped to 0, so the later "start == 0" test also
        // recognises them as the unbounded case.
        long start = Math.max(query.getLongParameter(START_TIMESTAMP_PARAMETER, 0), 0);
        long end = query.getLongParameter(END_TIMESTAMP_PARAMETER, Long.MAX_VALUE);
        boolean newestEntriesFirst = query.getBooleanParameter(NEWEST_ENTRIES_FIRST, true);
        String logEntryFilterRegex = query.getStringParameter(LOG_ENTRY_FILTER_REGEX);
        boolean includeMatchingEntries = query.getBooleanParameter(INCLUDE_REGEX_MATCHING_LOG_ENTRIES, true);

        // The project is null for "all projects", so getLogIndex must accept null.
        String resultString = getEntriesAsString(minLogLevel, project, maxResults, maxChars, start, end,
                newestEntriesFirst, logEntryFilterRegex, includeMatchingEntries);

        Map<String, String> fileDownloadHeader = HttpResult.getFileDownloadHeader(getExportedFilename(), "txt");

        return new HttpResult(EMimeType.PLAIN, resultString, fileDownloadHeader);
    }

    /** Returns the filename for the exported file */
    protected abstract String getExportedFilename();

    /**
     * Returns the log entries matching the given parameter as string.
     * 
     * @param minLogLevel
     *            The min log level of the entries.
     * @param project
     *            The project name, or null for all projects.
     * @param maxResults
     *            The limit of log entries to return. Set -1 for no limit.
     * @param maxChars
     *            The limit of log characters to return. If a result string has
     *            more than this number of characters, it will be truncated.
     *            Set -1 for no limit.
     * @param start
     *            The oldest time stamp to retrieve log entries from.
     * @param end
     *            The latest time stamp to retrieve log entries to.
     * @param newestEntriesFirst
     *            The order with which to sort entries.
     * @param logEntryFilterRegex
     *            Regex to filter entries by.
     * @param includeRegexMatches
     *            Whether regex matches are included or excluded.
     * 
     * @return A string representation of the log entries.
     */
    public String getEntriesAsString(ELogLevel minLogLevel, String project, int maxResults, int maxChars, long start,
            long end, boolean newestEntriesFirst, String logEntryFilterRegex, boolean includeRegexMatches)
            throws StorageException {

        LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = getLogIndex(minLogLevel, project);

        List<SHORT_LOG_ENTRY> logEntries;
        // The full-range path skips the widening search, and it also ignores the includeMatches
        // flag, because no regex is set.
        if (maxResults == -1 && start == 0 && end == Long.MAX_VALUE && StringUtils.isEmpty(logEntryFilterRegex)) {
            // write everything as it is
            logEntries = new ArrayList<>(getAllLogEntriesBetween(0, Long.MAX_VALUE, newestEntriesFirst, index));
        } else {
            // calculate bounds
            end = Math.min(Instant.now().toEpochMilli(), end);

            // The end is capped at the current time so that the widening search starts near the
            // newest entries rather than from Long.MAX_VALUE.
            logEntries = getEntries(index, maxResults, start, end, newestEntriesFirst, logEntryFilterRegex,
                    includeRegexMatches);
        }

        Writer output;
        // A limit of 0 is allowed and is passed to LimitedWriter; only negative values disable the
        // limit.
        if (maxChars >= 0) {
            output = new LimitedWriter(new StringWriter(), maxChars);
        } else {
            output = new StringWriter();
        }

        PrintWriter writer = new PrintWriter(output);

        // The filter summary line is written through the same writer, so it counts against
        // maxChars as well.
        writer.print(printFiltersToCommentLine(maxResults, maxChars, start, end, newestEntriesFirst, logEntryFilterRegex,
                includeRegexMatches));
        writeEntries(index, writer, logEntries);

        // The PrintWriter buffers output, so it must be flushed before the underlying writer is
        // read.
        writer.flush();
        return output.toString();
    }

    /** Returns the filtered log entries. Sorts and truncates them. */
    @SuppressWarnings("unchecked")
    private List<SHORT_LOG_ENTRY> getEntries(
            LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, int maxResults, long start, long end,
            boolean newestEntriesFirst, String logEntryFilterRegex, boolean includeRegexMatches)
            throws StorageException {
        // The search starts with a 1000 ms window ending at "end" and doubles the window on each
        // pass. With end = 10000 and start = 0, the windows are [9000,10000], [7000,9000],
        // [3000,7000] and [0,3000].
        long interval = DEFAULT_START_INTERVAL;
        long upper = end;

        // The window never reaches below the requested start.
        long lower = Math.max(start, upper - interval);

        Pattern entryMatchingPattern;
        if (!StringUtils.isEmpty(logEntryFilterRegex)) {
            // Matching is case-insensitive. An invalid regex throws PatternSyntaxException from
            // here.
            entryMatchingPattern = Pattern.compile(logEntryFilterRegex, Pattern.CASE_INSENSITIVE);
        } else {
            entryMatchingPattern = null;
        }

        // The raw constructor needs the unchecked suppression; the entries are later sorted
        // anyway, so the order across windows does not matter here.
        List<SHORT_LOG_ENTRY> result = new ArrayList(getAllLogEntriesBetween(lower, upper, newestEntriesFirst, index));

        // widen the queried interval until enough entries are found or the start is reached; with
        // oldest entries first or a regex filter, the whole range is needed
        while ((maxResults < 0 || !newestEntriesFirst || entryMatchingPattern != null
                || result.size() < maxResults) && lower > start) {
            // Adjacent windows share the boundary timestamp "lower". Whether an entry at that
            // exact timestamp is returned twice depends on how index.getEntries treats its bounds.
            upper = lower;
            // Doubling the window keeps the number of index queries logarithmic in the time span
            // searched.
            interval = interval * 2;
            lower = Math.max(start, lower - interval);

            result.addAll(getAllLogEntriesBetween(lower, upper, newestEntriesFirst, index));
        }

        if (!StringUtils.isEmpty(logEntryFilterRegex)) {
            // An entry is kept exactly when its match result equals includeRegexMatches, so false
            // inverts the filter.
            result = CollectionUtils.filter(result,
                    entry -> includeRegexMatches == logEntryMatchesRegex(entryMatchingPattern, entry));

        }
        // Entries from all windows are merged here and sorted, then truncated so the newest or
        // oldest are kept according to the chosen order.
        return sortAndTruncateResult(result, newestEntriesFirst, maxResults);
    }

    // This is a thin delegate, kept so that both code paths query the index in one place.
    private List<SHORT_LOG_ENTRY> getAllLogEntriesBetween(long lowerTimestamp, long upperTimestamp,
            boolean newestEntriesFirst, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
            throws StorageException {

        // The final argument passes the requested order through to the index.
        return index.getEntries(lowerTimestamp, upperTimestamp, newestEntriesFirst);
    }

    /** Format the timestamp to a readable format */
    protected synchronized static String formatTimestamp(long timestamp) {
        // SimpleDateFormat is not thread-safe; the shared instance is only used inside this
        // synchronized static method.
        return DATE_FORMAT.format(new Date(timestamp));
    }

    /**
     * Sorts the entries in natural order (reversed for newest first) and
     * truncates them to at most maxResults entries.
     */
    private List<SHORT_LOG_ENTRY> sortAndTruncateResult(List<SHORT_LOG_ENTRY> result, boolean newestEntriesFirst,
            int maxResults) {
        // This relies on SHORT_LOG_ENTRY being Comparable; the natural order is assumed to be
        // oldest first, given the reversal for newest first.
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

    /** Prints a line of comments describing the filters used for log entry search */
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
            stringInclude = "exclucded";
        }
        // Any negative limit is shown as "unlimited", which matches how the callers interpret
        // negatives.
        String maxResultsString = String.valueOf(maxResults);
        if (maxResults < 0) {
            maxResultsString = "unlimited";
        }
        String maxCharsString = String.valueOf(maxChars);
        if (maxChars < 0) {
            maxCharsString = "unlimited";
        }
        // Date.toString uses the JVM default time zone. The end value shown is the one after it
        // was capped to the current time.
        return "Filters: Max results: " + maxResultsString + ", max characters: " + maxCharsString
                + ", start date " + new Date(start).toString() + " (timestamp " + start + "), oldest date: "
                + new Date(end).toString() + " (timestamp " + end + "), sorting: " + sorting + ", regex: " + regex
                + " (matching entries are " + stringInclude + ")\n";

    }

    /** Whether given entry matches regex */
    protected abstract boolean logEntryMatchesRegex(Pattern entryMatchingPattern, SHORT_LOG_ENTRY entry);

    /** Write entries of desired type */
    protected abstract void writeEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
            PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries) throws StorageException;

    /** Return log index for desired type */
    protected abstract LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(ELogLevel minLogLevel,
            String project) throws StorageException;

}
