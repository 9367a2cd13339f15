package com.melnevo.index.repository.git.gerrit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.utils.RestClientBase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import tools.jackson.core.type.TypeReference;

/** Utility class for connecting to the Gerrit REST api. */
public class GerritRestClient extends RestClientBase {

	/** The media type to use for json files. */
	private static final String JSON_MEDIA_TYPE = "text/json";

	/** Prefix Gerrit servers put in front of json responses: ")]}'\n" */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	/** The connector name, used for exception messages */
	private static final String GERRIT = ERepositoryConnector.GERRIT.getReadableName();

	/** Gerrit Rest API */
	private final IGerritRestApi gerritRestApi;

	/** Gerrit Rest API, without parsing of the JSON result */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/** Status code returned when a review upload does not find the change */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;

	/** Gerrit API date format */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

	/** Logger to use */
	private final ILogger logger;

	/** Constructor. */
	public GerritRestClient(String url, String userName, String password, List<String> cookieStringList,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode, ILogger logger)
			throws URISyntaxException {
		// The base constructor stores url, userName and password, which both create methods below
		// read.
		super(url, userName, password);
		// Both APIs share the same cookies, timeout, auth mode and prefix-stripping interceptor;
		// only the JSON converter differs.
		this.gerritRestApi = createGerritRestApi(cookieStringList, readTimeoutSeconds, authenticationMode);
		this.gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieStringList,
				readTimeoutSeconds, authenticationMode);
		// The logger is used only by uploadReview, for the warnings about skipped uploads.
		this.logger = logger;
	}

	/** Returns all available projects. */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		// A failed HTTP status, a body that is not JSON and an I/O or parse error all end as
		// ConnectorValidationException.
		try {
			// The raw body is fetched so that responses which are not valid
			// JSON can be reported
			Response<ResponseBody> response = this.gerritRestApiWithoutObjectMapper.getProjects().execute();
			// This is checked before the body is read, because an unsuccessful response's body()
			// returns null.
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException(
						"Could not connect to review API! HTTP Status Code " + response.code());
			}

			// The body can be read only once; after this, only the string is used.
			String body = response.body().string();
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API! The following response was returned trying to fetch all projects:\n"
								+ body);
			}

			// The projects come as a JSON object keyed by name, so only the values are returned.
			Map<String, ProjectInfo> projects = JsonUtils.deserializeFromJson(body,
					new TypeReference<Map<String, ProjectInfo>>() {
					});

			return projects.values();
		} catch (SolmeRioException | IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Returns a list of the currently open changes of the given gerrit project
	 */
	public List<ChangeInfo> getOpenChanges(String projectId) throws IOException {
		// The callback receives the number of changes collected so far, and that number is used as
		// the paging offset.
		return fetchWithPaging(pagingOffset -> getOpenChangesWithPaging(projectId, pagingOffset));
	}

	/**
	 * Return the currently open changes for the given gerrit project,
	 * considering the given paging offset.
	 */
	private List<ChangeInfo> getOpenChangesWithPaging(String projectId, int pagingOffset) throws IOException {
		Response<List<ChangeInfo>> response = gerritRestApi
				.queryChanges("status:open project:" + projectId, "CURRENT_REVISION", pagingOffset).execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);

		return response.body();
	}

	/**
	 * Returns the open changes for the given project that were created after
	 * the given start date.
	 */
	public List<ChangeInfo> getOpenChangesAfter(String projectId, long startTimestamp) throws IOException {
		// The timestamp is turned into a zoned date so it can be formatted with
		// GERRIT_API_DATE_FORMAT.
		ZonedDateTime date = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		return fetchWithPaging(pagingOffset -> getOpenChangesAfterWithOffset(projectId, date, pagingOffset));
	}

	/**
	 * Execute fetching gerrit pages until all pages are fetched.
	 *
	 * @param toFetch
	 * Function to fetch a page. The function's parameter is the
	 * amount of currently fetched changes.
	 * @throws IOException
	 * in case of errors during fetching gerrit data
	 */
	private static List<ChangeInfo> fetchWithPaging(
			CollectionUtils.FunctionWithException<Integer, List<ChangeInfo>, IOException> toFetch) throws IOException {
		ArrayList<ChangeInfo> results = new ArrayList<>();
		boolean fetchAgain = false;
		do {
			// The first call gets offset 0. Example: pages of 500 and 200 give offsets 0 and 500.
			List<ChangeInfo> page = toFetch.apply(results.size());
			results.addAll(page);
			// Paging stops when the last collected change has no moreChanges flag set or a page
			// comes back empty.
			fetchAgain = !page.isEmpty() && CollectionUtils.getLast(results).moreChanges;
		} while (fetchAgain);
		return results;
	}

	/**
	 * Returns the changed files for a given change and commitHash
	 */
	public Map<String, FileInfo> getChangedFiles(String changeId, String commitHash) throws IOException {
		Response<Map<String, FileInfo>> changeResponse = gerritRestApi.getChangedFiles(changeId, commitHash).execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(changeResponse, GERRIT);
		return changeResponse.body();
	}

	/**
	 * Returns the open changes for the given project that were created after
	 * the given start date. Applies paging for the given number.
	 */
	private List<ChangeInfo> getOpenChangesAfterWithOffset(String projectId, ZonedDateTime startDate, int pagingOffset)
			throws IOException {
		Response<List<ChangeInfo>> response = gerritRestApi
				.queryChanges("status:open project:" + projectId
						+ " after:\"" + encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate)) + "\"", "CURRENT_REVISION",
						pagingOffset)
				.execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);

		return response.body();
	}

	/**
	 * Returns all changes with a creation date between the given startDate and
	 * endDate.
	 */
	public List<ChangeInfo> getChangesBetween(String projectId, long startTimestamp, long endTimestamp)
			throws IOException {
		ZonedDateTime startDate = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		ZonedDateTime endDate = DateUtils.createZonedDateTimeForTimestamp(endTimestamp);
		return fetchWithPaging(pagingOffset -> getChangesBetweenWithOffset(projectId, startDate, endDate, pagingOffset));
	}

	/**
	 * Returns all changes with a creation date between the given startDate and
	 * endDate.
	 *
	 * @param startDate
	 * the lower bound for change creation dates.
	 * @param endDate
	 * the upper bound for change creation dates.
	 * @param startNumber
	 * paging offset
	 * @return a list of changes in the given range.
	 */
	private List<ChangeInfo> getChangesBetweenWithOffset(String projectId, ZonedDateTime startDate,
			ZonedDateTime endDate, int startNumber) throws IOException {

		DateTimeFormatter apiFormat = GERRIT_API_DATE_FORMAT;
		// Example: "+0100" in the zone offset becomes "%2B0100".
		String formattedStartDate = encodeDateAsUrl(apiFormat.format(startDate));
		String formattedEndDate = encodeDateAsUrl(apiFormat.format(endDate));

		Response<List<ChangeInfo>> response = gerritRestApi
				.queryChanges("project:" + projectId + " after:\"" + formattedStartDate + "\""
						+ " before:\"" + formattedEndDate + "\"", "CURRENT_REVISION", startNumber)
				.execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);

		return response.body();
	}

	/**
	 * Encodes '+' in the given date so that it is kept in query parameters.
	 */
	private static String encodeDateAsUrl(String date) {
		// Only '+' is replaced; other characters are left as they are.
		return date.replace("+", "%2B");
	}

	/** Uploads a review */
	public void uploadReview(String changeId, String commitHash, ReviewInput reviewInput) throws SolmeRioException {
		try {
			Response<ReviewInfo> response = gerritRestApi.uploadReview(changeId, commitHash, reviewInput).execute();
			if (response.isSuccessful()) {
				return;
			}

			// A 404 is logged as a warning and not thrown.
			if (response.code() == GERRIT_CHANGE_NOT_FOUND) {
				RestClientUtils.logWarningOnUnsuccessfulResponse(response,
						"Could not upload review to Gerrit for commit " + commitHash + ". Probably change " + changeId
								+ " is a draft.",
						logger);
				return;
			}

			// A second request checks the change state; if that request fails, the error of the
			// upload is thrown.
			Response<ChangeInfo> change = gerritRestApi.getChange(changeId).execute();
			if (change.isSuccessful()) {
				String changeInfoStatus = change.body().status;
				// Merged or abandoned changes are skipped with a warning.
				if ("MERGED".equals(changeInfoStatus) || "ABANDONED".equals(changeInfoStatus)) {
					RestClientUtils.logWarningOnUnsuccessfulResponse(response,
							"Could not upload review to Gerrit for commit " + commitHash + ". Change " + changeId
									+ " is " + changeInfoStatus + ".",
							logger);
					return;
				}
			}

			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Creates Gerrit REST API */
	private IGerritRestApi createGerritRestApi(List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password, cookieStringList,
				readTimeoutSeconds, authenticationMode, GerritRestClient::jsonBugfixInterceptor);
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client)
				.addConverterFactory(JacksonConverterFactory.create(
						new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES))).build();

		return retrofit.create(IGerritRestApi.class);
	}

	/**
	 * Strips the {@link #JSON_BUG_PREFIX} that Gerrit puts in front of JSON
	 * responses.
	 */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		okhttp3.Response response = chain.proceed(chain.request());
		// The whole body is loaded into memory to check for the prefix, so it cannot be streamed.
		String body = response.body().string();

		if (body.startsWith(JSON_BUG_PREFIX)) {
			body = body.substring(JSON_BUG_PREFIX.length());
		}

		return response.newBuilder()
				.body(ResponseBody.create(MediaType.parse(JSON_MEDIA_TYPE), body))
				.build();
	}

	/** Creates Gerrit REST API without an object mapper */
	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password, cookieStringList,
				readTimeoutSeconds, authenticationMode, GerritRestClient::jsonBugfixInterceptor);
		// With no converter factory, calls on this instance must declare ResponseBody, as
		// getProjects does.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();
		return retrofit.create(IGerritRestApi.class);
	}

	/** Returns the details of the given change. */
	public ChangeInfo getChangeDetails(String changeId) throws SolmeRioException {
		try {
			Response<ChangeInfo> response = gerritRestApi.getChangeDetail(changeId).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			return response.body();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

}
