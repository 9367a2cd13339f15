package com.melnevo.core.authenticate.github;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;

/**
 * Client of the GitHub API for a GitHub App ("machine man"): it authenticates as the app with a JSON web token signed
 * with the app's private key, and as an installation of the app with an installation token. Installation tokens are
 * kept in the {@link AccessTokenIndex} while they are valid.
 */
public class GithubMachineManClient {

	/** Media type of the GitHub App API. */
	private static final String ACCEPT_MACHINE_MAN = "application/vnd.github.machine-man-preview+json";

	/** How long app tokens are valid; GitHub accepts at most ten minutes. */
	private static final long APP_TOKEN_LIFETIME_SECONDS = 540;

	/** Installation tokens that expire earlier than this are replaced before use. */
	private static final long MIN_INSTALLATION_TOKEN_VALIDITY_SECONDS = 300;

	/** Matches one entry of a Link header, e.g. {@code <https://...?page=2>; rel="next"}. */
	private static final Pattern LINK_PATTERN = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"([^\"]*)\"");

	/** Reads the JSON responses; fields GitHub adds are ignored. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/** The app. */
	private final GitHubApplicationDescription application;

	/** Keeps the installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public GithubMachineManClient(GitHubApplicationDescription application, AccessTokenIndex accessTokenIndex) {
		this.application = application;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns the app as GitHub knows it. */
	public App getApp() throws ServiceCallException {
		HttpGet request = new HttpGet(application.getApiServer() + "app");
		request.setHeader("Authorization", "Bearer " + createAppToken());
		return executeAndParseRequest(request, HttpStatus.SC_OK, App.class, null, ACCEPT_MACHINE_MAN);
	}

	/** Returns all installations of the app. */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		List<Installation> installations = new ArrayList<>();
		String[] url = { application.getApiServer() + "app/installations?per_page=100" };
		while (url[0] != null) {
			HttpGet request = new HttpGet(url[0]);
			request.setHeader("Authorization", "Bearer " + createAppToken());
			installations.addAll(Arrays.asList(executeAndParseRequest(request, HttpStatus.SC_OK, Installation[].class,
					response -> url[0] = extractNextLink(response), ACCEPT_MACHINE_MAN)));
		}
		return installations;
	}

	/** Returns a token to access GitHub as the installation, reusing a stored one that is still valid. */
	public String getInstallationToken(long installationId) throws ServiceCallException, StorageException {
		return accessTokenIndex.getToken("github-app-" + application.appId + "-installation-" + installationId,
				MIN_INSTALLATION_TOKEN_VALIDITY_SECONDS, () -> createInstallationToken(installationId));
	}

	/** Returns the repositories the installation may access. */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws ServiceCallException, StorageException {
		String token = getInstallationToken(installationId);
		InstallationRepositories result = new InstallationRepositories();
		String[] url = { application.getApiServer() + "installation/repositories?per_page=100" };
		while (url[0] != null) {
			HttpGet request = new HttpGet(url[0]);
			request.setHeader("Authorization", "token " + token);
			result.repositories.addAll(executeAndParseRequest(request, HttpStatus.SC_OK,
					InstallationRepositories.class, response -> url[0] = extractNextLink(response),
					ACCEPT_MACHINE_MAN).repositories);
		}
		return result;
	}

	/** Requests a new installation token from GitHub. */
	private AccessTokenIndex.AccessToken createInstallationToken(long installationId) throws ServiceCallException {
		HttpPost request = new HttpPost(
				application.getApiServer() + "app/installations/" + installationId + "/access_tokens");
		request.setHeader("Authorization", "Bearer " + createAppToken());
		InstallationToken token = executeAndParseRequest(request, HttpStatus.SC_CREATED, InstallationToken.class,
				null, ACCEPT_MACHINE_MAN);
		return new AccessTokenIndex.AccessToken(token.token, Instant.parse(token.expiresAt).toEpochMilli());
	}

	/** Creates the JSON web token (RS256) with which the app authenticates itself. */
	private String createAppToken() throws ServiceCallException {
		long now = Instant.now().getEpochSecond();
		// issued a minute in the past to allow for clock drift
		String header = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}");
		String payload = base64Url("{\"iat\":" + (now - 60) + ",\"exp\":" + (now + APP_TOKEN_LIFETIME_SECONDS)
				+ ",\"iss\":\"" + application.getAppId() + "\"}");
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(readPrivateKey(application.privateKey));
			signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
			return header + "." + payload + "."
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ServiceCallException("Cannot sign with the private key of the GitHub app: " + e.getMessage(), e);
		}
	}

	/** Returns the base64url encoding (without padding) of the UTF-8 text. */
	private static String base64Url(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads an RSA private key in PEM format, PKCS#1 ("RSA PRIVATE KEY", as GitHub issues it) or PKCS#8. */
	private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
		boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		if (pkcs1) {
			der = wrapPkcs1InPkcs8(der);
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/** Wraps a PKCS#1 RSA key into a PKCS#8 structure: SEQUENCE { 0, rsaEncryption, OCTET STRING key }. */
	private static byte[] wrapPkcs1InPkcs8(byte[] pkcs1) {
		byte[] version = { 0x02, 0x01, 0x00 };
		// SEQUENCE { OID 1.2.840.113549.1.1.1, NULL }
		byte[] algorithm = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01,
				0x01, 0x05, 0x00 };
		byte[] key = derElement(0x04, pkcs1);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.writeBytes(version);
		content.writeBytes(algorithm);
		content.writeBytes(key);
		return derElement(0x30, content.toByteArray());
	}

	/** Encodes a DER element with the tag and content. */
	private static byte[] derElement(int tag, byte[] content) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(tag);
		int length = content.length;
		if (length < 0x80) {
			result.write(length);
		} else {
			int bytes = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
			result.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				result.write(length >>> (8 * i));
			}
		}
		result.writeBytes(content);
		return result.toByteArray();
	}

	/** Returns the URL of the next page given in the Link header of the response, or null if there is none. */
	public static String extractNextLink(HttpResponse response) {
		for (Header header : response.getHeaders("Link")) {
			Matcher matcher = LINK_PATTERN.matcher(header.getValue());
			while (matcher.find()) {
				if ("next".equals(matcher.group(2))) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}

	/**
	 * Executes the request and returns the JSON response parsed as the expected type. A status other than the
	 * expected one fails. The response processor (may be null) gets the successful response before it is parsed;
	 * the accepted content type (may be null) is sent as Accept header.
	 */
	public static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatus, Class<T> expectedType,
			CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor,
			String acceptedContentType) throws ServiceCallException {
		if (acceptedContentType != null) {
			request.setHeader("Accept", acceptedContentType);
		}
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
			int status = response.getStatusLine().getStatusCode();
			if (status != expectedStatus) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), status,
						body);
			}
			if (responseProcessor != null) {
				responseProcessor.accept(response);
			}
			return MAPPER.readValue(body, expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("Request to " + request.getURI() + " failed: " + e.getMessage(), e);
		}
	}

	/** A GitHub App. */
	public static class App {

		/** The ID. */
		@JsonProperty("id")
		private long id;

		/** Returns the ID. */
		public long getId() {
			return id;
		}
	}

	/** An installation of the app in an organization or user account. */
	public static class Installation {

		/** The ID. */
		@JsonProperty("id")
		private long id;

		/** The account the app is installed in. */
		@JsonProperty("account")
		private Account account;

		/** Returns the ID. */
		public long getId() {
			return id;
		}

		/** Returns the login name of the organization or user. */
		public String getAccountName() {
			return account.login;
		}
	}

	/** An organization or user account. */
	private static class Account {

		/** The login name. */
		@JsonProperty("login")
		private String login;
	}

	/** The repositories an installation may access. */
	public static class InstallationRepositories {

		/** The repositories. */
		@JsonProperty("repositories")
		private final List<InstallationRepository> repositories = new ArrayList<>();

		/** Returns the repository with the name (ignoring case, as GitHub does). */
		public Optional<InstallationRepository> getRepositoryByName(String name) {
			return repositories.stream().filter(repository -> repository.name.equalsIgnoreCase(name)).findFirst();
		}
	}

	/** A repository an installation may access. */
	public static class InstallationRepository {

		/** The name (without owner). */
		@JsonProperty("name")
		private String name;

		/** The URL to clone the repository via HTTPS. */
		@JsonProperty("clone_url")
		private String cloneUrl;

		/** Returns the URL to clone the repository via HTTPS. */
		public String getCloneUrl() {
			return cloneUrl;
		}
	}

	/** An installation token as GitHub returns it. */
	private static class InstallationToken {

		/** The token. */
		@JsonProperty("token")
		private String token;

		/** The expiry, e.g. "2016-07-11T22:14:10Z". */
		@JsonProperty("expires_at")
		private String expiresAt;
	}
}
