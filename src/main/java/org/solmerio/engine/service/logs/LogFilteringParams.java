package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** JS-exported arguments of a log information query */
@ExportToJavaScript
public class LogFilteringParams {

	/**
	 * Maximum number of log messages to return, or 0 for all. Defaults to 100.
	 */
	@QueryParam("maxResults")
	@Parameter(description = "The maximum number of log entries to return, or 0 to return all entries.")
	@DefaultValue("100")
	private int maxResults;

	/**
	 * Minimum timestamp. If greater than endTimestamp, display log information in
	 * descending order.
	 */
	@QueryParam("startTimestamp")
	@Parameter(description = "The timestamp of the earliest log entry to include. If greater than endTimestamp, sort order is inverted.")
	private long startTimestamp;

	/**
	 * Maximum timestamp. If smaller than startTimestamp, display log information in
	 * descending order.
	 */
	@QueryParam("endTimestamp")
	@Parameter(description = "The timestamp of the latest log entry to include. If smaller than endTimestamp, sort order is inverted.")
	@DefaultValue("" + Long.MAX_VALUE)
	private long endTimestamp;

	/**
	 * When absent, this stays null, which callers treat as no filtering.
	 */
	@QueryParam("filterRegex")
	@Parameter(description = "Optional regular expression used for filtering log entries.")
	private String filterRegex;

	/**
	 * Only meaningful together with filterRegex; false turns the regex into an exclusion filter.
	 */
	@QueryParam("includeMatches")
	@Parameter(description = "Whether to include or exclude matches of the filterRegex.")
	@DefaultValue("true")
	private boolean includeMatches;

	/**
	 * Defaults to false because matching against detailed entries requires loading them, which can
	 * be costly for large logs.
	 */
	@QueryParam("searchDetailedLogs")
	@Parameter(description = "Whether to search detailed log messages (may be expensive)")
	@DefaultValue("false")
	private boolean searchDetailedLogs;

	/** Empty constructor for field injection. */
	public LogFilteringParams() {
		// intentionally blank
	}

	/** Constructor for programmatic service administration. */
	public LogFilteringParams(int maxResults, long startTimestamp, long endTimestamp, String filterRegex,
			boolean includeMatches, boolean searchDetailedLogs) {
		// No validation is done here, so a startTimestamp above endTimestamp is kept as given and
		// inverts the sort order, as documented on the fields.
		this.maxResults = maxResults;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.filterRegex = filterRegex;
		this.includeMatches = includeMatches;
		this.searchDetailedLogs = searchDetailedLogs;
	}

	/**
	 * 0 means no limit; with injection the default is 100.
	 */
	public int getMaxResults() {
		return maxResults;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Defaults to Long.MAX_VALUE when injected, so an omitted end includes all entries up to the
	 * newest.
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	public String getFilterRegex() {
		return filterRegex;
	}

	public boolean isIncludeMatches() {
		return includeMatches;
	}

	public boolean isSearchDetailedLogs() {
		return searchDetailedLogs;
	}

}
