package com.melnevo.index.repository.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A simplistic pure REST-based Artifactory client.
 *
 * Does not rely on maven or gradle
 */
public class SimpleArtifactoryClient {

	/** {@link ItemData} fetched using the Artifactory API */
	public static class ItemData {

		/** The remote path */
		@JsonProperty("path")
		public String path;

		/** The name of the item */
		@JsonProperty("name")
		public String name;

		/** The creation timestamp (as string) */
		@JsonProperty("created")
		public String created;

		/** Fetches the creation timestamp (as long) */
		public long getCreationTimestamp() {
			// created must carry a UTC offset, for example "2021-03-04T10:15:30.000+01:00",
			// otherwise the ISO_OFFSET_DATE_TIME parse throws DateTimeParseException.
			return Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
		}

		/** Returns the path joined with the name by a slash */
		public String getFullPath() {
			return path + "/" + name;
		}
	}

	/**
	 * Helper class. JSON response of find-items query as expected by the Artifactory
	 * api
	 */
	private static class ItemQueryResultData {
		/** Results as Item data */
		@JsonProperty("results")
		public ItemData[] results;
	}

	/**
	 * Helper class. JSON response of repository query as expected by the Artifactory
	 * api
	 */
	private static class RepositoryData {
		/** The Artifactory key */
		@JsonProperty("key")
		public String key;
	}

	/** Timeout when communicating with Artifactory */
	private static final long TIMEOUT_MILLI_SECONDS = DateUtils.minutesToMilliseconds(10);

	/** Date formatter for parsing dates provided by Artifactory */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/** Url suffix for using the Artifactory API */
	private static final String API_URL_SUFFIX = "api/search/aql";

	/** ID for the root folder of a repository */
	private static final String ROOT_FOLDER = ".";

	/** Username for Artifactory authentication */
	private final String username;

	/** Password for Artifactory authentication */
	private final String password;

	/** The URL of the Artifactory installation */
	private final String baseUrl;

	/**
	 * Creates the client for the specified Artifactory installation with the
	 * provided base URL and authentication data
	 */
	public SimpleArtifactoryClient(String baseUrl, String username, String password) {
		this.baseUrl = correctBaseUrl(baseUrl);
		this.username = username;
		this.password = password;
	}

	/**
	 * Ensures the base URl ends with a slash followed by "artifactory/".
	 */
	private static String correctBaseUrl(String baseUrl) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "artifactory/");
		return baseUrl;
	}

	/**
	 * Checks whether a repository with the provided name exists
	 */
	public boolean repositoryExists(String repositoryName) throws RepositoryException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			URI uri = createUriBuilder("api/repositories").build();
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());

			checkStatusCode(response, uri);

			RepositoryData[] datas = JsonUtils.deserializeFromJsonWithNullCheck(
					EntityUtils.toString(response.getEntity()), RepositoryData[].class);
			return Arrays.stream(datas).anyMatch(repoData -> repositoryName.equals(repoData.key));
		} catch (URISyntaxException | IOException | SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Checks the status code of a http response and throws an exception if the
	 * status is not ok
	 */
	private static void checkStatusCode(CloseableHttpResponse response, URI uri) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri, RepositoryException::new);
	}

	/**
	 * Creates a builder for uris based on the base uri configure for this client.
	 * Suffix is appended to the base url.
	 */
	private URIBuilder createUriBuilder(String suffix) throws RepositoryException {
		try {
			URIBuilder builder = new URIBuilder(baseUrl);
			// The suffix is appended to the existing path, so the "artifactory/" prefix from the
			// base URL is kept in every request.
			builder.setPath(builder.getPath() + suffix);
			return builder;
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a http client context for this client
	 */
	private HttpClientContext createContext() throws RepositoryException {
		try {
			return HttpClientUtils.getContext(baseUrl, username, password, null);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Iterates over the zip entries in the specified archive. The provided consumer
	 * is called for each ZipEntry inside.
	 */
	public void forEachZipEntryInArchive(String repository, String path,
			CollectionUtils.BiConsumerWithTwoExceptions<ZipInputStream, ZipEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			URI uri = createUriBuilder(repository + "/" + path).build();
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());

			checkStatusCode(response, uri);

			// The consumer must read the current entry from the shared stream before returning,
			// because the loop then moves to the next entry.
			try (ZipInputStream zis = new ZipInputStream(response.getEntity().getContent())) {
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					consumer.accept(zis, ze);
				}
			}
		} catch (URISyntaxException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Finds items under the specified repository which match one of the provided
	 * name- or path search pattern and was uploaded after the specified start time.
	 *
	 * The search patterns follow the format accepted by the Artifactory AQL.
	 * <p>
	 * The search consists of two main components:
	 * <ul>
	 * <li> All name matching queries are combined with an OR operator and are AND-ed to the
	 * path matching queries, which are ORed internally.
	 * <li> The above query is then AND-ed with the repository value query and the creation time check query.
	 * </ul>
	 * <p>
	 * The repository value and the creation time check are always included.
	 *
	 */
	public List<ItemData> findItems(String repository, List<String> itemNamePatterns, List<String> pathPatterns,
			long startTimestamp) throws RepositoryException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			List<String> subQueries = new ArrayList<>();
			subQueries.add(formulateRepositoryQuery(repository));

			if (!itemNamePatterns.isEmpty()) {
				subQueries.add(makeOrQuery(
						CollectionUtils.map(itemNamePatterns, pattern -> "{\"name\":{\"$match\": \"" + pattern + "\"}}")));
			}
			if (!pathPatterns.isEmpty()) {
				subQueries.add(makeOrQuery(
						CollectionUtils.map(pathPatterns, pattern -> "{\"path\":{\"$match\": \"" + pattern + "\"}}")));
			}

			// The start time is sent as exclusive lower bound; items created exactly at
			// startTimestamp are not returned.
			subQueries.add("{\"created\": {\"$gt\": \""
					+ DATE_FORMATTER.format(Instant.ofEpochMilli(startTimestamp).atZone(ZoneId.systemDefault())) + "\"}}");

			String aql = "items.find({\"$and\": [" + StringUtils.concat(subQueries, ",")
					+ "]}).include(\"path\", \"name\", \"repo\", \"created\")";

			URI uri = createUriBuilder(API_URL_SUFFIX).build();
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);

			checkStatusCode(response, uri);

			ItemQueryResultData resultData = JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()),
					ItemQueryResultData.class);
			// The copy yields a modifiable list, unlike the fixed-size view from Arrays.asList.
			return new ArrayList<>(Arrays.asList(resultData.results));
		} catch (URISyntaxException | IOException | SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Fetches all branch names based on the given extraction format. All folders that
	 * match the format will be extracted, from which the branch name is derived.
	 */
	public Collection<String> fetchBranches(String repository, String branchNameFormat)
			throws RepositoryException, PatternSyntaxException {
		// The pattern is compiled before any request, so an invalid format fails fast with
		// PatternSyntaxException.
		Pattern branchExtractionPattern = Pattern.compile(branchNameFormat);

		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).build()) {
			String aql = formulateFetchBranchesQuery(repository);
			URI uri = createUriBuilder(API_URL_SUFFIX).build();
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);

			checkStatusCode(response, uri);

			ItemQueryResultData
				resultData = JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);
			return filterAndSortBranches(branchNameFormat, branchExtractionPattern, resultData);
		} catch (URISyntaxException | IOException | SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns a sorted list of branches by filtering the itemData.
	 */
	private static Collection<String> filterAndSortBranches(String branchNameFormat, Pattern branchExtractionPattern,
			ItemQueryResultData resultData) {
		List<ItemData> itemData = Arrays.asList(resultData.results);
		Set<String> uniqueBranches;
		// With an empty format every folder name except the repository root counts as a branch;
		// otherwise capture group 1 of a full-path match is used.
		if (!branchNameFormat.isEmpty()) {
			uniqueBranches = new HashSet<>();
			itemData.stream().forEach(itemDatum -> filterBranch(branchExtractionPattern, uniqueBranches, itemDatum));
		} else {
			uniqueBranches = itemData.stream().filter(itemDatum -> !itemDatum.name.equals(ROOT_FOLDER))
					.map(itemDatum -> itemDatum.name).collect(Collectors.toSet());
		}
		// TreeSet gives a sorted, duplicate-free result in natural string order.
		return new TreeSet<>(uniqueBranches);
	}

	/**
	 * Applies the pattern to the full path of the item and adds the corresponding
	 * group (group 1) to the set of branches.
	 */
	private static void filterBranch(Pattern branchExtractionPattern, Set<String> uniqueBranches, ItemData itemDatum) {
		if (itemDatum.name.equals(ROOT_FOLDER)) {
			return;
		}
		String fullPath = UniformPathUtils.concatenate(itemDatum.path, itemDatum.name);
		Matcher matcher = branchExtractionPattern.matcher(fullPath);
		// Patterns without a capture group never contribute branches, even when the whole path
		// matches.
		if (matcher.matches() && matcher.groupCount() > 0) {
			uniqueBranches.add(matcher.group(1));
		}
	}

	/**
	 * Creates a simple AQL query which only contains the repository query and the
	 * folder type query.
	 */
	private static String formulateFetchBranchesQuery(String repository) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(formulateRepositoryQuery(repository));
		stringBuilder.append(",");
		stringBuilder.append(formulateEqualQuery("type", "folder"));

		return "items.find({\"$and\": [" + stringBuilder.toString() + "]}).include(\"path\", \"name\")";
	}

	/**
	 * Creates a simple repository query.
	 */
	private static String formulateRepositoryQuery(String value) {
		return formulateEqualQuery("repo", value);
	}

	/**
	 * Creates a simple equals query.
	 */
	private static String formulateEqualQuery(String field, String value) {
		return "{\"" + field + "\":{\"$eq\":\"" + value + "\"}}";
	}

	/**
	 * Creates an OR query. Takes a list of simple subqueries which are connected
	 * using an Or operator.
	 */
	private static String makeOrQuery(List<String> subQueries) {
		// A single subquery is returned unwrapped, avoiding an "$or" with one element.
		if (subQueries.size() == 1) {
			return subQueries.get(0);
		}
		return "{\"$or\": [" + StringUtils.concat(subQueries, ",") + "]}";
	}
}
