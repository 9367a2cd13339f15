/*
 * Runs an issue query for a project and returns either the matching issues with optional trend
 * data, or the trend alone as a CSV download. process checks permissions, runs the query to get
 * the sorted ids of all matching issues, loads the issues, and computes the trend only when asked
 * or when the output type is csv. Query syntax or compilation errors are turned into a
 * QueryParserFailure with character positions and returned with status 400. In the normal path the
 * issues get resolved assignees, are reduced to ShallowIssue entries, and are returned in a
 * QueryResult together with the trend and the elapsed time in seconds.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.supercsv.io.CsvListWriter;

/**
 * Service to execute an issue query.
 * 
 */
@ASolmeRioService(id = "issue-query/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Performs query against the issue index.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "QueryResult", description = "Returns the size and list of issues for the query."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "QueryResult", description = "Returns the size and list of issues for the query that match the provided list of requested ids if given") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "query", description = "The query", required = true),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = "start", description = "If this parameter is given, the issues returned will start from this index (0 based), i.e. the first 'start' issues in the list will be skipped.", required = false),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "trend", description = "If this is set to true, the trend will be included as well.", required = false),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = "outputType", description = "The output type ('default' for charts and others, 'csv' for CSV export).", required = false),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = "sortBy", description = "The field name by which to sort issues", required = false),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = "sortOrder", description = "Parameter that specifies sorting order. Possible values: ascending, descending", required = false), })
public class IssueQueryService extends IssueServiceBase {

	/** Parameter name for incoming query. */
	public static final String QUERY_PARAMETER = "query";

	/** Parameter name for request parameter for inclusion of trend data. */
	public static final String INCLUDE_TREND_PARAMETER = "trend";

	/** Parameter name for the output type. */
	public static final String OUTPUT_TYPE_PARAMETER = "outputType";

	/** Default value for {@link #OUTPUT_TYPE_PARAMETER}. */
	public static final String OUTPUT_TYPE_DEFAULT_PARAMETER_VALUE = "default";

	/** Value for {@link #OUTPUT_TYPE_PARAMETER} for csv export. */
	public static final String OUTPUT_TYPE_CSV_PARAMETER_VALUE = "csv";


	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Timing starts before the permission check, so queryTime covers the whole request up to
		// serialization.
		long start = System.nanoTime();
		checkInitialRequirements(query);

		String queryString = query.getStringParameter(QUERY_PARAMETER);
		// CSV output always contains the trend, so csv mode forces includeTrend even when the
		// trend parameter is false or missing.
		boolean trendCsvExportMode = isTrendCsvExportMode(query);
		boolean includeTrend = query.getBooleanParameter(INCLUDE_TREND_PARAMETER) || trendCsvExportMode;

		List<String> issueIds = Collections.emptyList();
		try {
			issueIds = querySortedIds(queryString);
		} catch (QueryParsingException e) {
			// A malformed query is not thrown to the caller but answered with a 400 result
			// describing where in the query the error is.
			return getHttpResultError(getFailureFromParsingException(e, queryString), query);
		} catch (QueryCompilationException e) {
			return getHttpResultError(getFailureFromCompilationException(e, queryString), query);
		}

		// Inherited from IssueServiceBase; it receives the request and the sorted ids and returns
		// the issues to send.
		List<MelnevoIssue> issues = getIssuesByIdAndSorted(query, issueIds);

		// Null when the trend was not requested; QueryResult treats null as no trend.
		PairList<Long, Double> trend = getTrend(queryString, includeTrend);

		// In csv mode the response is the trend only, and the loaded issues are not used.
		if (trendCsvExportMode) {
			return getCsvHttpResult(trend);
		}

		List<UserResolvedMelnevoIssue> userResolvedIssues = getUserResolvedIssues(issues);
		double queryTime = getQueryTime(start);
		// resultSize is the number of ids the query matched, taken from issueIds rather than from
		// the list of issues that are sent.
		return serializeObjectToHttp(new QueryResult(issueIds.size(), userResolvedIssues, trend, queryTime), query);
	}

	private void checkInitialRequirements(HttpQuery query) throws ServiceException, StorageException, BadRequestException {
		getPermissions().checkReadCurrentProject();
		// POST is accepted as well as GET, and the query parameter is required for both.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		query.requireParameter(QUERY_PARAMETER);
	}

	private static boolean isTrendCsvExportMode(HttpQuery query) {
		// The output type defaults to default when absent, and only an exact, case-sensitive match
		// of csv selects CSV export.
		return OUTPUT_TYPE_CSV_PARAMETER_VALUE
				.equals(query.getStringParameter(OUTPUT_TYPE_PARAMETER, OUTPUT_TYPE_DEFAULT_PARAMETER_VALUE));
	}

	private HttpResult getCsvHttpResult(PairList<Long, Double> trend) throws InternalServiceException, StorageException {
		// The download file name is the project name followed by -issue-query-result.csv.
		return CsvServiceUtils.createCsvHttpResult(getServiceInfo().getProjectName() + "-issue-query-result.csv",
				csvListWriter -> sendIssueTrendDataToCsvWriter(trend, csvListWriter));
	}

	private PairList<Long, Double> getTrend(String queryString, boolean includeTrend) throws StorageException, BadRequestException {
		PairList<Long, Double> trend;
		if (includeTrend) {
			// The trend is requested for timestamps from 0 up to Long.MAX_VALUE - 1 and evaluated
			// for the current user.
			trend = IssueMetricQueryUtils.getIssueTrend(getProjectStorageSystem(), getGlobalStorageSystem(), queryString, 0, Long.MAX_VALUE - 1, getUser());
		} else {
			trend = null;
		}
		return trend;
	}

	private List<UserResolvedMelnevoIssue> getUserResolvedIssues(List<MelnevoIssue> issues) throws StorageException {
		// One alias lookup is created per request and shared by the mapping of every issue.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return CollectionUtils.map(issues, issue -> new UserResolvedMelnevoIssue(issue, userAliasLookup));
	}

	private static double getQueryTime(long start) {
		// Converts elapsed nanoseconds to seconds, e.g. 1_500_000_000 ns gives 1.5.
		return (System.nanoTime() - start) / 1_000_000_000.0;
	}

	// When the exception carries the offending token, the span runs from the token's position to
	// position plus text length, e.g. a token AND at position 7 gives 7 to 10.
	private static QueryParserFailure getFailureFromParsingException(QueryParsingException e, String queryString) {
		Integer startPosition = null;
		Integer endPosition = null;
		// Without a token both positions stay null, and the failure carries only the message and
		// the query.
		if (e.getToken().isPresent()) {
			startPosition = e.getToken().get().getPosition();
			String text = e.getToken().get().getText();
			endPosition = startPosition + text.length();
		}

		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	private static QueryParserFailure getFailureFromCompilationException(QueryCompilationException e, String queryString) {
		String text = e.getText();
		// The position of the first occurrence of the exception's text in the query is used, e.g.
		// text foo in a = foo gives 4 to 7.
		Integer startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	private HttpResult getHttpResultError(QueryParserFailure queryParserFailure, HttpQuery query) {
		// The failure object is serialized like a normal result, and its status is then set to
		// 400.
		return serializeObjectToHttp(queryParserFailure, query).createWithStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
	}

	private List<String> querySortedIds(String queryString) throws StorageException, QueryParsingException, QueryCompilationException {
		List<String> issueIds = IssueMetricQueryUtils.runIssueQueryNow(queryString, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Ids are sorted, so the order of results is the same for the same query.
		return CollectionUtils.sort(issueIds);
	}

	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList,
			CsvListWriter csvListWriter) throws IOException {

		// write header
		csvListWriter.writeHeader("date", "issue-count");
		// Each row holds the timestamp formatted as date and time, followed by the issue count.
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (Pair<Long, Double> entry : trendList) {
			// The value is cut to an int, so 12.9 is written as 12.
			csvListWriter.write(dateOnlyFormat.format(entry.getFirst()),
					entry.getSecond().intValue());
		}
	}

	/**
	 * Detailed query parser failure for highlighting in user interface.
	 */
	@ExportToJavaScript
	public static class QueryParserFailure {
		/** full error message. */
		@JsonProperty("message")
		private String message;

		/** start position for visualization. */
		@JsonProperty("startPosition")
		private Integer startPosition;

		/** end position for visualization. */
		@JsonProperty("endPosition")
		private Integer endPosition;

		/** original query. */
		@JsonProperty("query")
		private String query;

		/** Creates a new instance. */
		public QueryParserFailure(String message, Integer startPosition, Integer endPosition, String query) {
			this.message = message;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.query = query;
		}

	}

	/**
	 * Minimal issue information to show in the search results, to reduce data
	 * size sent via REST HTTP responses.
	 */
	public static class ShallowIssue {

		/** The issue ID. */
		@JsonProperty("id")
		private final String id;

		/** The issue subject. */
		@JsonProperty("subject")
		private final String subject;

		/** The URL to this issue. */
		@JsonProperty("url")
		private final String url;

		/** The issue assignee as name. */
		@JsonProperty("assignee")
		private final String assignee;

		/** The issue status. */
		@JsonProperty("status")
		private final String status;

		/** The issue assignee as resolved user. */
		@JsonProperty("resolvedAssignee")
		private final User resolvedAssignee;

		/** Creates a new instance */
		public ShallowIssue(UserResolvedMelnevoIssue issue) {
			// Copies only the fields the search result shows, including the assignee already
			// resolved to a user.
			id = issue.getId();
			subject = issue.getSubject();
			url = issue.getUrl();
			assignee = issue.getAssignee();
			status = issue.getStatus();
			resolvedAssignee = issue.getResolvedAssignee();
		}
	}

	/**
	 * Data container for query results.
	 */
	public static class QueryResult {

		/** The size of the query result */
		@JsonProperty("resultSize")
		private final int resultSize;

		/** The result as a list. */
		@JsonProperty("issues")
		private final List<ShallowIssue> issues = new ArrayList<>();

		/**
		 * The list of timestamps for the trend.
		 * 
		 * Note: These fields are only filled if querying the trend was
		 * requested via {@link IssueQueryService#INCLUDE_TREND_PARAMETER}.
		 */
		@JsonProperty("trendTimestamps")
		private final List<Long> trendTimestamps = new ArrayList<>();

		/**
		 * The list of values for the trend.
		 * 
		 * Note: These fields are only filled if querying the trend was
		 * requested via {@link IssueQueryService#INCLUDE_TREND_PARAMETER}.
		 */
		@JsonProperty("trendValues")
		private final List<Double> trendValues = new ArrayList<>();

		/**
		 * Query Time in seconds.
		 */
		@JsonProperty("queryTime")
		private final double queryTime;

		/** Creates new instance. */
		public QueryResult(int resultSize, List<UserResolvedMelnevoIssue> issues, PairList<Long, Double> trend, double queryTime) {
			this.resultSize = resultSize;
			// Each issue is reduced to a ShallowIssue before being stored.
			this.issues.addAll(CollectionUtils.map(issues, ShallowIssue::new));

			// trend is only given if queried, therefore it may be null
			if (trend != null) {
				// Timestamps and values are split into two parallel lists, so index i of each
				// belongs to the same trend point.
				for (int i = 0; i < trend.size(); i++) {
					this.trendTimestamps.add(trend.getFirst(i));
					this.trendValues.add(trend.getSecond(i));
				}
			}
			this.queryTime = queryTime;
		}
	}

}
