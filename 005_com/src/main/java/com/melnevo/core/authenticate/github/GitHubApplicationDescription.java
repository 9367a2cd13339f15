package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a configuration of a GitHub Application.
 */
@AOptionCategory(category = EOptionCategory.GITHUB, orderingHint = 500)
public class GitHubApplicationDescription implements IOption {

	/**
	 * The keys are the only protocols validateUrl accepts; the port values are not read in this
	 * class.
	 */
	private static final Map<String, Integer> PROTOCOL_TO_PORT = CollectionUtils.asMap(Pair.createPair("http", 80),
			Pair.createPair("https", 443));

	/** SVUID. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "auth.github.application";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "GitHub Application";

	/** Server URL */
	@JsonProperty("serverUrl")
	@AOptionFieldDescription(description = "GitHub URL")
	public String serverUrl = "https://github.com/";

	/**
	 * Kept as a string so the option form can hold any input; validate parses it through getAppId.
	 */
	@JsonProperty("appId")
	@AOptionFieldDescription(description = "ID of the GitHub App")
	public String appId;

	/** Private key of the GitHub app (PEM format) */
	@JsonProperty("privateKey")
	@AMultilineOption
	@AOptionFieldDescription(description = "Application private key (PEM)")
	public String privateKey;

	/** Secret used for securing webhook calls. Optional */
	@JsonProperty("webhookSecret")
	@AOptionFieldDescription(description = "Secret used for securing webhook calls (optional)")
	@APasswordOption
	public String webhookSecret;

	/** OAuth client id */
	@JsonProperty("clientId")
	@AOptionFieldDescription(description = "OAuth client id")
	public String clientId;

	/** OAuth client secret */
	@JsonProperty("clientSecret")
	@AOptionFieldDescription(description = "OAuth client secret")
	@APasswordOption
	public String clientSecret;

	/** Indicates if the collaborator check will be skipped. */
	@JsonProperty("skipCollaboratorCheck")
	@AOptionFieldDescription(description = "Skip check if the current user is a collaborator during project creation")
	public boolean skipCollaboratorCheck = false;

	/** Indicates if GitHub will be used for Single Sign On. */
	@JsonProperty("useForSso")
	@AOptionFieldDescription(description = "Use GitHub for Single Sign On (SSO)")
	public boolean useForSso = true;
	
	/**
	 * Indicates if a new user gets automatically created on the first login via
	 * GitHub.
	 */
	@JsonProperty("createUserOnFirstLogin")
	@AOptionFieldDescription(description = "Create a new user on first login")
	public boolean createUserOnFirstLogin = true;

	/* ############################################# */
	/* OVERRIDE METHODS OF IOPTION */
	/* ############################################# */

	public String validate() {
		// An unconfigured app, one lacking the private key or either OAuth credential, is not an
		// error and skips every check below, including the network call.
		if (!isConfigured()) {
			return null;
		}
		// The order of checks decides which single message is returned when several fields are
		// wrong.
		if (StringUtils.isEmpty(serverUrl)) {
			return "Server URL not provided!";
		}
		if (StringUtils.isEmpty(privateKey)) {
			return "Private key missing!";
		}
		if (StringUtils.isEmpty(clientId)) {
			return "OAuth client id missing!";
		}
		if (StringUtils.isEmpty(clientSecret)) {
			return "OAuth client secret missing!";
		}
		try {
			// The emptiness check runs first so that a blank id gets the positive-number message
			// instead of a parse error; "0" and "-3" parse but are rejected.
			if (StringUtils.isEmpty(appId) || getAppId() <= 0) {
				return "Invalid app id: must be positive number";
			}
		} catch (NumberFormatException e) {
			// Covers text such as "12a" or a value beyond the long range.
			return "Invalid app id: " + e.getMessage();
		}

		String urlIssues = validateUrl();
		if (urlIssues != null) {
			return urlIssues;
		}

		// Runs last because it contacts GitHub, so a malformed configuration never causes a
		// network call.
		return validateConnectivity();
	}

	/**
	 * Tests whether the server URL is reachable. Tries to retrieve the app id and
	 * returns an error message if that fails or if the app id does not match.
	 *
	 * @return <code>null</code> if the URL is reachable and points to the GitHub
	 * server an error message otherwise.
	 */
	private String validateConnectivity() {
		// A throwaway in-memory token index keeps tokens fetched during validation out of the
		// persistent index.
		AccessTokenIndex accessTokenIndex = new AccessTokenIndex(new InMemoryStore());
		GithubMachineManClient client = new GithubMachineManClient(this, accessTokenIndex);
		try {
			GithubMachineManClient.App app = client.getApp();
			// A mismatch means the key belongs to another app than the configured id.
			if (getAppId() != app.getId()) {
				return "App ID returned (" + app.getId() + ") differs from configured App ID!";
			}
			return null;
		} catch (ServiceCallException e) {
			return "Failed to contact GitHub API: " + e.getMessage();
		}
	}

	/**
	 * Validates the server URL.
	 *
	 * @return <code>null</code> if the URL is valid, an error message if the URL is
	 * invalid.
	 */
	private String validateUrl() {
		// Repeats the check in validate so this method also holds when called on its own.
		if (StringUtils.isEmpty(serverUrl)) {
			return "Server URL not provided!";
		}
		try {
			URL url = new URL(serverUrl);

			if (!PROTOCOL_TO_PORT.containsKey(url.getProtocol())) {
				return "Unsupported protocol: " + url.getProtocol();
			}

			if (!StringUtils.stripSuffix(url.getPath(), "/").isEmpty()) {
				return "Path of server URL must be empty!";
			}

			return null;
		} catch (MalformedURLException e) {
			return "Invalid server URL: " + e.getMessage();
		}
	}

	/**
	 * Throws NumberFormatException for a null, empty or non-numeric id.
	 */
	public long getAppId() throws NumberFormatException {
		return Long.parseLong(appId);
	}

	/**
	 * Returns true if this app is configured, i.e. it has a private key and OAuth
	 * credentials.
	 */
	public boolean isConfigured() {
		return !StringUtils.isEmpty(privateKey) && !StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientSecret);
	}

	/**
	 * The state value is appended unencoded, so callers must pass URL-safe text.
	 */
	public String buildRedirectionLink(String state) {
		return StringUtils.ensureEndsWith(serverUrl, "/") + "login/oauth/authorize?client_id=" + clientId + "&state="
				+ state;
	}

	public String getApiServer() {
		if (isPublicGitHub()) {
			return "https://api.github.com/";
		}
		return StringUtils.ensureEndsWith(serverUrl, "/") + "api/v3/";
	}

	/**
	 * True if the configured github is the public variant.
	 */
	public boolean isPublicGitHub() {
		// Throws a NullPointerException if serverUrl was set to null.
		String lowerCaseUrl = serverUrl.toLowerCase();
		// Matches by suffix only, so a host such as "mygithub.com" also counts as public.
		return lowerCaseUrl.endsWith("github.com") || lowerCaseUrl.endsWith("github.com/");
	}
}
