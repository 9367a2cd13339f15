package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizer that pulls all tickets from the Jira REST API and reports them to
 * the issue store.
 */
@ASolmeRioProcessor
public class JiraSynchronizer extends IssueTrackerSynchronizerBase {

	/** Timeout for how long to wait for a thread to be completed */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;

	private static final String SEARCH_PATH = "rest/api/2/search";

	/** Path segment used to build browsable issue URLs. */
	private static final String ISSUE_PATH = "browse/";

	/** Format of the dates used in the JQL query. */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/** The list of cookies to be sent with each request to the JIRA server. */
	private final List<String> cookieStringList = new ArrayList<>();

	/** The number of Threads used to parallelize the loading and parsing of JIRA Data */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);

	/** Custom fields */
	private final List<CustomJiraField> customJiraFields = new ArrayList<>();

	/** Adds a cookie */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		cookieStringList.add(cookieString);
	}

	/** Creates the HTTP context holding credentials and cookies. */
	private HttpClientContext getContext() throws URISyntaxException {
		return HttpClientUtils.getContext(url, userName, password, cookieStringList);
	}

	/**
	 * Retrieves and reports all updated issues.
	 *
	 * 1. Calculate the number of issues to be retrieved.
	 *
	 * 2. Split them into chunks, retrieve each chunk, parse all raw issues into Melnevo issues and report them.
	 * This report is performed using a callback method in order to allow a smaller memory footprint.
	 *
	 * @throws BugTrackerException in case parsing or data retrieval fails.
	 */
	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		// The pool is shut down in the finally block on every path, including the early return for
		// zero issues and every failure; shutdown does not cancel chunks that are still running.
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_QUERY_THREADS);
		try {
			int totalIssues = getTotalIssues(lastScanTimestamp);
			getLogger().info("Issues to retrieve: " + totalIssues);
			// A count of zero returns before any retriever is submitted, so no search request
			// beyond the count query is made.
			if (totalIssues == 0) {
				// No need to start any threads/etc. if there are no issues to be retrieved
				getLogger().info("Nothing to do");
				return;
			}

			List<Future<Throwable>> retrievedIssueFutures = createAndStartRetrieverCallables(executor,
					lastScanTimestamp, totalIssues);

			// Futures are awaited in submission order and each gets its own 120-minute timeout, so
			// the total wait can exceed 120 minutes. The first chunk that returns a throwable
			// aborts the run, and later chunks are not awaited.
			for (Future<Throwable> future : retrievedIssueFutures) {
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);

				if (throwable != null) {
					throw new BugTrackerException(throwable.getMessage(), throwable);
				}
			}
		} catch (IOException | URISyntaxException | InterruptedException | ExecutionException
				| TimeoutException | StorageException e) {
			throw new BugTrackerException("Error during issue retrieval", e);
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Dispatches Callable Retrievers to the provided {@link ExecutorService}
	 *
	 * @return a List of {@link Future} that indicate that a request/parsing has been completed and whether any
	 * {@link Throwable} has occurred.
	 */
	private List<Future<Throwable>> createAndStartRetrieverCallables(ExecutorService executor, Long lastScanTimestamp, int totalIssues)
			throws URISyntaxException {
		List<Future<Throwable>> futures = new ArrayList<>();

		// Chunks are half-open ranges [start, end) over the total count. For example, with a chunk
		// size of 100 and 250 issues the ranges are 0-100, 100-200 and 200-250.
		for (int start = 0; start < totalIssues; start = start + JiraIssueRetriever.CHUNK_SIZE) {
			int end = Math.min(start + JiraIssueRetriever.CHUNK_SIZE, totalIssues);

			// Each retriever gets its own URI builder, HTTP context and parser instead of sharing
			// one, because the retrievers run concurrently.
			JiraIssueRetriever retriever = new JiraIssueRetriever(getURIBuilder(lastScanTimestamp), getContext(),
					createIssueParser(), start, end, initialTimestamp, lastScanTimestamp, this);
			futures.add(executor.submit(retriever));
		}
		return futures;
	}

	/**
	 * Creates a new {@link JiraIssueParser} instance.
	 */
	private JiraIssueParser createIssueParser() {
		return new JiraIssueParser(StringUtils.ensureEndsWith(url, "/") + ISSUE_PATH, customJiraFields, this,
				getLogger());
	}

	/**
	 * Constructs a URI builder for the search path. Further parameters can be set on the returned builder.
	 */
	private URIBuilder getURIBuilder(long lastScanTimestamp) throws URISyntaxException {
		List<String> fields = new ArrayList<>();
		fields.addAll(CustomJiraField.getFieldIds(customJiraFields));
		fields.addAll(JiraIssueParser.FIELDS);

		// The search path is appended to any path already in the server URL, so a Jira instance
		// under a context path keeps that prefix.
		URIBuilder builder = new URIBuilder(url);
		builder.setPath(
				StringUtils.ensureEndsWith(builder.getPath(), "/") + SEARCH_PATH)
				.setParameter("jql", createIssueQueryString(projects, lastScanTimestamp, dateFormat))
				.setParameter("fields", StringUtils.concat(fields, ","));
		return builder;
	}

	/**
	 * Retrieves the total number of found issues.
	 */
	private Integer getTotalIssues(long lastScanTimestamp) throws IOException, URISyntaxException, BugTrackerException, StorageException {
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
			HttpClientContext context = getContext();
			URIBuilder builder = getURIBuilder(lastScanTimestamp);
			return getTotalIssues(httpclient, context, builder);
		}
	}

	/**
	 * Internal method for retrieving the total number of found issues with the given {@link CloseableHttpClient}.
	 */
	private Integer getTotalIssues(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder) throws IOException, URISyntaxException, BugTrackerException, StorageException {
		// Asking for zero results makes the search return only the total count, with no issue
		// bodies.
		builder.setParameter("maxResults", "0");
		String json = EntityUtils
				.toString(HttpClientUtils.executeGet(httpclient, builder.build(), context)
						.getEntity());
		if (json == null) {
			throw new BugTrackerException("Got null response when retrieving number of issues. URI was: " + builder.build());
		}
		try {
			// The parsed issue list is ignored here; only the first element of the pair, the total
			// count, is used.
			Pair<Integer, List<MelnevoIssue>> result = createIssueParser().parseJson(json, false, 0L, 0L);
			return result.getFirst();
		} catch (BugTrackerException e) {
			// Only the first 100 characters of the response are included in the message, to keep
			// the error short.
			throw new BugTrackerException("Error retrieving the number of total issues with URL " + builder.build() + " Got JSON response: " + StringUtils.getBeginning(json, 100), e);
		}
	}

	/**
	 * Creates a query that filters for all issues of the given project(s) and
	 * limits the result to all issues modified after the given timestamp.
	 * Returns an empty query if no project is given and no limit is needed.
	 */
	static String createIssueQueryString(Set<String> projects, long lastScanTimestamp, DateFormat dateFormat) {
		StringBuilder jqlQuery = new StringBuilder();
		// Project names are inserted between single quotes without escaping. Several projects are
		// joined with OR and wrapped in parentheses so that the later AND applies to the whole
		// group.
		String projectQuery = projects.stream().map(project -> "project = '" + project + "'")
				.collect(Collectors.joining(" OR "));
		if (!StringUtils.isEmpty(projectQuery)) {
			jqlQuery.append('(').append(projectQuery).append(')');
		}

		// A negative timestamp means there is no previous scan, so no date restriction is added.
		// With no projects as well, the query is empty.
		if (lastScanTimestamp > -1) {
			if (jqlQuery.length() > 0) {
				jqlQuery.append(" AND ");
			}

			// Only the day is used, so issues updated earlier on the same day as the last scan are
			// fetched again.
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			jqlQuery.append("updated >= ").append(formattedDate);
		}
		return jqlQuery.toString();
	}

	@Override
	public void reportNewIssues(List<MelnevoIssue> issues) throws StorageException {
		// The JiraSynchronizer uses threads that could potentially report at the same time
		synchronized (this) {
			super.reportNewIssues(issues);
		}
	}

	@Override
	protected void init() throws BugTrackerException {
		convertCustomFields();
	}

	/**
	 * Converts the custom fields identified by their names to IDs and creates a map for those IDs
	 * to upload the corresponding fields to Melnevo.
	 */
	private void convertCustomFields() throws BugTrackerException {
		// Without configured custom fields, the field mapping request to the server is skipped.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, userName, password, cookieStringList);
			for (Pair<String, Boolean> pair : customFields) {
				String customFieldName = pair.getFirst();
				// The name "project" is skipped with a warning instead of failing, because it is
				// reserved for the Jira project.
				if (customFieldName.equals("project")) {
					getLogger().warn(
							"It is not possible to select 'project' as a custom field, because it is reserved for the Jira project.");
					continue;
				}

				String customFieldId = customFieldMapping.get(pair.getFirst());
				// An unknown custom field name fails the whole initialization instead of being
				// silently dropped.
				if (customFieldId == null) {
					throw new BugTrackerException("Custom field does not exist: " + customFieldName);
				}
				CustomJiraField customField = new CustomJiraField(customFieldName, customFieldId, pair.getSecond());
				customJiraFields.add(customField);
			}
		} catch (IOException | URISyntaxException | ConnectorValidationException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}

}
