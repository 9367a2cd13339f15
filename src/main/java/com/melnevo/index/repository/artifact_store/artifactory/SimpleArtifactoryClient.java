/*
 * Queries an Artifactory server over HTTP for the repository, archive and branch operations of the
 * artifact-store base client. Each public operation opens its own Apache HTTP client that retries
 * on selected network failures. It sends one request with an authentication context built from the
 * stored base URL and credentials, rejects non-success status codes and reads the body. findItems
 * posts an AQL query that is either full or incremental, based on scan timestamps kept in the
 * repository's archive index, and records the new timestamp after a successful read. fetchBranches
 * derives branch names from the returned item paths.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Simple Artifactory client implementation based on the Apache Http client.
 *
 * Use the AQL (Artifactory Query Language) to find files in an artifactory repository.
 */
public class SimpleArtifactoryClient extends SimpleArtifactStoreClientBase<ArtifactoryRepositoryInfo> {

	/**
	 * Relative path of the AQL search endpoint; both the item query and the branch query are
	 * posted here.
	 */
	private static final String API_URL_SUFFIX = "api/search/aql";

	/**
	 * Item name returned for the repository root folder; it is never reported as a branch.
	 */
	private static final String ROOT_FOLDER = ".";

	/**
	 * The retry handler matches these by exact class, so a subclass of one of these types is not
	 * retried.
	 */
	private static final HashSet<Class<? extends IOException>> RETRY_EXCEPTION_TYPES =
			CollectionUtils.asHashSet(InterruptedIOException.class, UnknownHostException.class, ConnectException.class,
					SSLException.class, ConnectionClosedException.class);

	/**
	 * Apache's retry handler counts executions from one, so a failed request is retried at most
	 * twice, three attempts in total.
	 */
	private static final int RETRY_TIMES = 2;

	/** Initializes the client. */
	public SimpleArtifactoryClient(String baseUrl, String username, String password, String publicContextPath) {
		super(correctBaseUrl(baseUrl, publicContextPath), username, password);
	}

	/**
	 * Selects the URL to be used to connect to the Artifactory
	 *
	 * http://localhost:8081/artifactory/libs-release-local/
	 * http://localhost:8081/xxx/artifactory/libs-release-local/
	 *
	 * @param baseUrl           base IP or URL (e.g. http://localhost: 8081) of the Artifactory server
	 * @param publicContextPath base of the URL (e.g /artifactory) that is visible externally
	 */
	private static String correctBaseUrl(String baseUrl, String publicContextPath) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, UniformPathUtils.SEPARATOR);
		baseUrl = StringUtils.ensureEndsWith(baseUrl, StringUtils.ensureEndsWith(publicContextPath, UniformPathUtils
				.SEPARATOR));
		return baseUrl;
	}

	/** Uses {@code GET api/repositories} to verify whether a repository exists. */
	public boolean repositoryExists(String repositoryName) throws RepositoryException, ProjectConfigurationException {
		// Fetches the full repository list and looks for an exact, case-sensitive key match, so a
		// missing repository yields false instead of an error.
		try (CloseableHttpClient client = createHttpClient()) {
			URI uri = buildUri("api/repositories");
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			RepositoryData[] repositoryData =
					JsonUtils.deserializeFromJsonWithNullCheck(EntityUtils.toString(response.getEntity()),
							RepositoryData[].class);
			return Arrays.stream(repositoryData).anyMatch(data -> repositoryName.equals(data.key));
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	private static void checkStatusCode(CloseableHttpResponse response, URI uri) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri, RepositoryException::new);
	}

	@VisibleForTesting
	static void checkStatusCode(CloseableHttpResponse response, URI uri, String aql) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri,
				message -> new RepositoryException(message + ". AQL: " + aql));
	}

	/**
	 * Builds the per-request HTTP context from the base URL and credentials; a base URL that is
	 * not a valid URI surfaces as a RepositoryException.
	 */
	private HttpClientContext createContext() throws RepositoryException {
		try {
			return HttpClientUtils.getContext(getBaseUrl(), getUsername(), getPassword(), null);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void forEachEntryInArchive(String repository, String path,
									  CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry,
											  IOException, StorageException> consumer)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		// The archive is read straight from the response body inside the try block, so the
		// consumer must finish before the HTTP client is closed.
		try (CloseableHttpClient client = createHttpClient()) {
			URI uri = buildUri(repository + "/" + path);
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			forEachEntryInArchiveStream(path, response.getEntity().getContent(), consumer);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(ArtifactoryRepositoryInfo repositoryInfo,
										 IProfilingMonitor profilingMonitor)
			throws RepositoryException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			long changedSinceTimestamp = getTimestampForChangeQuery(repositoryInfo);
			String aqlQuery = ArtifactoryAqlUtils.createAqlQuery(repositoryInfo, changedSinceTimestamp);
			URI uri = buildUri(API_URL_SUFFIX);
			// Taken before the query is sent, so the next incremental scan starts from a point no
			// later than the moment this query began.
			long queryTimestamp = System.currentTimeMillis();
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aqlQuery);
			checkStatusCode(response, uri, aqlQuery);
			profilingMonitor.startProfiling("deserializing JSON");
			String itemsJson = EntityUtils.toString(response.getEntity());
			ItemQueryResultData resultData =
					JsonUtils.deserializeFromJson(itemsJson, ItemQueryResultData.class);
			// Recorded only after the items were read, so a failed query or response does not
			// advance the scan timestamps. A zero since-timestamp marks the scan as full.
			repositoryInfo.artifactoryArchiveIndex.setLastScanTimestamp(queryTimestamp, changedSinceTimestamp == 0L);
			resultData.setScanType(changedSinceTimestamp == 0L ? EArtifactStoreScanType.FULL_SCAN :
					EArtifactStoreScanType.INCREMENTAL_SCAN);
			profilingMonitor.stopProfiling("deserializing JSON");

			return filterDuplicateItems(resultData);
		} catch (IOException | JsonSerializationException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the last full or last scan timestamp. Does a full scan if no last scan exists, or the last full scan
	 * is outdated.
	 */
	private static long getTimestampForChangeQuery(ArtifactoryRepositoryInfo repositoryInfo) throws StorageException {
		ArtifactoryArchiveIndex archiveIndex = repositoryInfo.artifactoryArchiveIndex;
		OptionalLong lastFullScan = archiveIndex.getLastFullScanTimestamp();
		if (lastFullScan.isEmpty()) {
			// first scan must be a full scan
			return 0;
		}
		// A negative interval turns off periodic full scans. Example: with an interval of 86400000
		// ms, a last full scan 90000000 ms ago gives 0 and forces a full scan, while one 3600000
		// ms ago falls through to the last-scan timestamp.
		long fullScanInterval = repositoryInfo.getFullScanInterval();
		if (fullScanInterval >= 0 && lastFullScan.getAsLong() <= System.currentTimeMillis() - fullScanInterval) {
			// last full scan is outdated. So scan fully.
			return 0;
		}
		OptionalLong lastScan = archiveIndex.getLastScanTimestamp();
		if (lastScan.isEmpty()) {
			// this should only happen if no full scan was made before and is hence equivalent to the first case
			return 0;
		}
		// findItems uses a nonzero return as the since-timestamp of an incremental AQL query.
		return lastScan.getAsLong();
	}

	/**
	 * Creates a client that retries on certain IO exceptions.
	 */
	private static CloseableHttpClient createHttpClient() {
		// A fresh client is built for each operation and closed by the caller's
		// try-with-resources, so no connection state is shared between calls.
		return HttpClientUtils.createHttpClientBuilder(SimpleArtifactoryClient.TIMEOUT.toMillis())
				.setRetryHandler((exception, executionCount, context) ->
						RETRY_EXCEPTION_TYPES.contains(exception.getClass()) && executionCount <= RETRY_TIMES)
				.build();
	}

	@Override
	public Set<String> fetchBranches(ArtifactoryRepositoryInfo repositoryInfo)
			throws RepositoryException, ProjectConfigurationException {
		String branchExtractionFormat = repositoryInfo.getBranchExtractionPattern();
		try (CloseableHttpClient client = createHttpClient()) {
			// The pattern is compiled inside the try, so an invalid user pattern is reported as a
			// configuration error rather than a repository error.
			Pattern branchExtractionPattern = Pattern.compile(branchExtractionFormat);
			// The branch query needs only the repository or bucket name, not the scan timestamps,
			// so it does not touch the archive index.
			String aql = ArtifactoryAqlUtils.makeFetchBranchesQuery(repositoryInfo.getRepositoryOrBucketName());
			URI uri = buildUri(API_URL_SUFFIX);
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);
			checkStatusCode(response, uri, aql);
			ItemQueryResultData resultData = JsonUtils.deserializeFromJson(
					EntityUtils.toString(response.getEntity()),
					ItemQueryResultData.class
			);
			return filterAndSortBranches(branchExtractionFormat, branchExtractionPattern, resultData);
		} catch (PatternSyntaxException e) {
			throw new ProjectConfigurationException(
					"Branch extraction (option) pattern '" + branchExtractionFormat + "' is invalid. " +
							e.getMessage(), e
			);
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	private static Set<String> filterAndSortBranches(String branchExtractionFormat, Pattern branchExtractionPattern,
													 ItemQueryResultData resultData) {
		Set<String> uniqueBranches;
		// With no extraction pattern, each returned item name other than the root folder counts as
		// a branch; otherwise names come from the pattern's first group. The TreeSet returns them
		// in natural string order, e.g. {release, main} comes back as [main, release].
		if (!branchExtractionFormat.isEmpty()) {
			uniqueBranches = new HashSet<>();
			resultData.forEach(itemDatum -> filterBranch(branchExtractionPattern, uniqueBranches, itemDatum));
		} else {
			uniqueBranches = resultData.stream()
					.filter(itemDatum -> !itemDatum.name.equals(ROOT_FOLDER))
					.map(itemDatum -> itemDatum.name)
					.collect(Collectors.toSet());
		}
		return new TreeSet<>(uniqueBranches);
	}

	private static void filterBranch(Pattern pattern, Set<String> uniqueBranches, ItemData itemDatum) {
		if (itemDatum.name.equals(ROOT_FOLDER)) {
			return;
		}
		// The pattern must match the whole path joined with the name, e.g. path builds and name
		// main give builds/main; a pattern without a capturing group adds nothing.
		String fullPath = UniformPathUtils.concatenate(itemDatum.path, itemDatum.name);
		Matcher matcher = pattern.matcher(fullPath);
		if (matcher.matches() && matcher.groupCount() > 0) {
			uniqueBranches.add(matcher.group(1));
		}
	}
}
