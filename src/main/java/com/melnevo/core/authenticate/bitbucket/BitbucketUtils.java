package com.melnevo.core.authenticate.bitbucket;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static methods for communicating with Bitbucket (Cloud and Server): executing requests, building commit statuses and
 * obtaining the access tokens of Bitbucket Cloud app installations (JWT grant, kept in the {@link AccessTokenIndex}).
 */
public final class BitbucketUtils {

	/** The host of Bitbucket Cloud. */
	public static final String BITBUCKET_CLOUD_URL = "https://bitbucket.org";

	/** Path of the OAuth access token endpoint of Bitbucket Cloud. */
	private static final String ACCESS_TOKEN_PATH = "/site/oauth2/access_token";

	/** Grant type exchanging a JWT of an app installation for an access token. */
	private static final String JWT_GRANT_TYPE = "urn:bitbucket:oauth2:jwt";

	/** Lifetime of the JWT used to request an access token. */
	private static final long JWT_LIFETIME_SECONDS = 180;

	/** Access tokens that expire earlier than this are replaced before use. */
	private static final long MIN_TOKEN_VALIDITY_SECONDS = 300;

	/** Key of the commit statuses posted by Melnevo. */
	private static final String COMMIT_STATUS_KEY = "MELNEVO";

	/** Name of the commit statuses posted by Melnevo. */
	private static final String COMMIT_STATUS_NAME = "Melnevo";

	/** Reads the JSON responses; fields Bitbucket adds are ignored. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/** Utility class. */
	private BitbucketUtils() {
	}

	/** Returns the HTTP clone URL of the repository or throws a {@link ProjectConfigurationException}. */
	public static String getCloneUrlFromResponse(BitbucketInstallationRepositories.InstallationRepository repository)
			throws ProjectConfigurationException {
		return repository.getCloneUrl()
				.orElseThrow(() -> new ProjectConfigurationException("Missing clone URL in response!"));
	}

	/**
	 * Builds the commit status for a commit that adds the given number of findings: successful without added
	 * findings, failed otherwise. The status links to the given URL.
	 */
	public static CommitStatus buildCommitStatus(int addedFindingsCount, String targetUrl) {
		if (addedFindingsCount == 0) {
			return new CommitStatus(CommitStatus.STATE_SUCCESSFUL, COMMIT_STATUS_KEY, COMMIT_STATUS_NAME, targetUrl,
					"No new findings");
		}
		String description = addedFindingsCount + " new finding";
		if (addedFindingsCount != 1) {
			description += "s";
		}
		return new CommitStatus(CommitStatus.STATE_FAILED, COMMIT_STATUS_KEY, COMMIT_STATUS_NAME, targetUrl,
				description);
	}

	/** Executes the POST request with the object as JSON body; the status code must be 200, 201 or 204. */
	public static void executePostRequest(HttpPost request, Object objectToSerialize) throws ServiceCallException {
		executePutOrPostRequest(request, objectToSerialize);
	}

	/** Executes the PUT or POST request with the object as JSON body; the status code must be 200, 201 or 204. */
	public static void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws ServiceCallException {
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(objectToSerialize), ContentType.APPLICATION_JSON));
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_CREATED && status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), status,
						readBody(response));
			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Executes the DELETE request; the status code must be 204. */
	public static void executeDeleteRequest(HttpDelete request) throws ServiceCallException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_NO_CONTENT) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), status,
						readBody(response));
			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Returns the body of the response, empty if it has none. */
	private static String readBody(HttpResponse response) throws IOException {
		if (response.getEntity() == null) {
			return "";
		}
		return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns an access token for the Bitbucket Cloud app installation of the given user or team, reusing a stored
	 * token that is still valid. A new token is requested with a JWT signed with the shared secret of the
	 * installation.
	 */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey, String sharedSecret) throws ServiceCallException, StorageException {
		return accessTokenIndex.getToken(getTokenName(installationUsername, clientKey), MIN_TOKEN_VALIDITY_SECONDS,
				() -> requestAccessToken(clientKey, sharedSecret));
	}

	/** Removes the stored access token of the app installation (e.g. when the app is uninstalled). */
	public static void removeInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey) throws StorageException {
		accessTokenIndex.removeToken(getTokenName(installationUsername, clientKey));
	}

	/** Returns the name under which the access token of the installation is stored. */
	private static String getTokenName(String installationUsername, String clientKey) {
		return "bitbucket-installation-" + installationUsername + "-" + clientKey;
	}

	/** Requests a new access token for the installation from Bitbucket Cloud. */
	private static AccessTokenIndex.AccessToken requestAccessToken(String clientKey, String sharedSecret)
			throws ServiceCallException {
		HttpPost request = new HttpPost(BITBUCKET_CLOUD_URL + ACCESS_TOKEN_PATH);
		request.setHeader("Authorization", "JWT " + createJwt("POST", ACCESS_TOKEN_PATH, clientKey, sharedSecret));
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("grant_type", JWT_GRANT_TYPE));
		request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			String body = readBody(response);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), status,
						body);
			}
			TokenResponse token = MAPPER.readValue(body, TokenResponse.class);
			return new AccessTokenIndex.AccessToken(token.accessToken,
					Instant.now().plusSeconds(token.expiresIn).toEpochMilli());
		} catch (IOException e) {
			throw new ServiceCallException("Request to " + request.getURI() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the JSON web token (HS256, signed with the shared secret) of the installation for a request with the
	 * given method and path. Its query string hash (qsh) binds it to this request.
	 */
	private static String createJwt(String method, String path, String clientKey, String sharedSecret)
			throws ServiceCallException {
		long now = Instant.now().getEpochSecond();
		String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
		String payload = base64Url("{\"iss\":" + JsonUtils.serializeToJSON(clientKey) + ",\"sub\":"
				+ JsonUtils.serializeToJSON(clientKey) + ",\"iat\":" + now + ",\"exp\":" + (now + JWT_LIFETIME_SECONDS)
				+ ",\"qsh\":\"" + sha256Hex(method + "&" + path + "&") + "\"}");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
			return header + "." + payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new ServiceCallException("Cannot sign the JWT of the Bitbucket installation: " + e.getMessage(), e);
		}
	}

	/** Returns the hex encoded SHA-256 hash of the UTF-8 text. */
	private static String sha256Hex(String text) throws ServiceCallException {
		try {
			return HexFormat.of()
					.formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceCallException("SHA-256 not available: " + e.getMessage(), e);
		}
	}

	/** Returns the base64url encoding (without padding) of the UTF-8 text. */
	private static String base64Url(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The response of the access token endpoint. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class TokenResponse {

		/** The access token. */
		@JsonProperty("access_token")
		private String accessToken;

		/** Seconds until the token expires. */
		@JsonProperty("expires_in")
		private long expiresIn;
	}
}
