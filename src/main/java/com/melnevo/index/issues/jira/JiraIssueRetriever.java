package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves the issues from JIRA in a chunked manner according to the given parameters.
 */
public class JiraIssueRetriever implements Callable<Throwable> {

	/** The maximum amount of issues that should be fetched at once */
	public static final Integer CHUNK_SIZE = 100;

	private final URIBuilder uriBuilder;
	private final HttpClientContext context;
	private final JiraIssueParser issueParser;
	private final int issueStartIndex;
	private final int issueEndIndex;
	private final long startTimestamp;
	private final long lastScanTimestamp;
	private final JiraSynchronizer synchronizer;

	/**
	 * Create a retriever for Jira issues.
	 *
	 * @param uriBuilder   The builder for creating the Jira-API query.
	 * @param context      The HTTP context that contains the authentication info if needed.
	 * @param issueParser  The issueParser that will be used for parsing the json response to
	 *                     {@link MelnevoIssue}s.
	 * @param issueStartIndex offset of the issue from which this retriever will start retrieving the issues.
	 * @param issueEndIndex The index where the processing of issues should stop.
	 * @param startTimestamp the time where the first commit was made.
	 * @param lastScanTimestamp the time of the last successful scan.
	 */
	public JiraIssueRetriever(URIBuilder uriBuilder, HttpClientContext context, JiraIssueParser issueParser,
			int issueStartIndex, int issueEndIndex, long startTimestamp, long lastScanTimestamp,
			JiraSynchronizer synchronizer) {
		this.uriBuilder = uriBuilder;
		this.context = context;
		this.issueParser = issueParser;
		this.issueStartIndex = issueStartIndex;
		this.issueEndIndex = issueEndIndex;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.synchronizer = synchronizer;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return A {@link Throwable} if one was thrown, otherwise null
	 */
	@Override
	public Throwable call() {
		// The client gets a five minute timeout; it is created for each call and closed when the
		// call ends.
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder((int) DateUtils.minutesToMilliseconds(5)).build()) {
			retrieveAndReportIssues(httpclient, context, uriBuilder);
			return null;
		} catch (Throwable t) {
			// Any failure is returned rather than thrown, so a caller holding the Future gets it
			// as a value; a null return means success.
			return t;
		}
	}

	/** Fetch the issues from JIRA and report them to the {@link #synchronizer} */
	private void retrieveAndReportIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder uriBuilder) throws URISyntaxException, BugTrackerException, IOException, StorageException {
		// One request fetches at most CHUNK_SIZE issues; if the range is wider than that, the
		// issues past the first chunk are not requested here.
		int currentChunk = Math.min(issueEndIndex - issueStartIndex, CHUNK_SIZE);

		// These parameters are set on the shared builder, so the builder must not be shared
		// between retrievers that run at the same time.
		uriBuilder.setParameter("startAt", Integer.toString(issueStartIndex));
		uriBuilder.setParameter("maxResults", Integer.toString(currentChunk));
		// The change log must be expanded, otherwise the parser returns only the current state of
		// each issue.
		uriBuilder.setParameter("expand", "changelog");

		synchronizer.reportNewIssues((fetchAndParseJsonIssues(httpclient, context, uriBuilder.build())));
	}

	/** Fetch incoming issues from JIRA as JSON and parse them into {@link MelnevoIssue}s. */
	private List<MelnevoIssue> fetchAndParseJsonIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URI uri) throws IOException, URISyntaxException, BugTrackerException, StorageException {
		String json = EntityUtils.toString(HttpClientUtils.executeGet(httpclient, uri, context).getEntity());
		// Parsing is fault tolerant here, so single malformed issues are skipped and the page is
		// still reported; the total count is discarded.
		return issueParser.parseJson(json, true, startTimestamp, lastScanTimestamp).getSecond();
	}
}
