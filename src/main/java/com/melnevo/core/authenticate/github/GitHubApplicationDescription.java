package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * GitHub Application: Contains all credentials and settings to configure a GitHub app to allow SolmeRio to authenticate
 * users and claim permissions.
 */
@OptionCategory(category = EOptionCategory.GITHUB, orderingHint = 500)
public class GitHubApplicationDescription implements IOption {

	/** Mapping of supported protocols to their default ports. */
	private static final Map<String, Integer> PROTOCOL_TO_PORT = CollectionUtils.asMap(
			Pair.createPair("http", 80),
			Pair.createPair("https", 443));

	/** Options serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the option on a specific server. */
	public static final String OPTION_NAME = "auth.github.application";

	/** Human readable description. */
	public static final String OPTION_DESCRIPTION = "GitHub Application";

	/** {@link ServerOptionField} for the base server url (e.g. github.com or a GitHub Enterprise host). */
	@JsonProperty("serverUrl")
	@OptionFieldDescription(description = "GitHub URL")
	public String serverUrl = "https://github.com/";

	/** {@link ServerOptionField} for the GitHub app id. */
	@JsonProperty("appId")
	@OptionFieldDescription(description = "ID of the GitHub App")
	public String appId;

	/** {@link ServerOptionField} for the private keys of the app. */
	@JsonProperty("privateKey")
	@AMultilineOption
	@OptionFieldDescription(description = "Application private key (PEM)")
	public String privateKey;

	/** {@link ServerOptionField} for the secret used for securing webhook calls. */
	@JsonProperty("webhookSecret")
	@OptionFieldDescription(description = "Secret used for securing webhook calls (optional)")
	@APasswordOption
	public String webhookSecret;

	/** {@link ServerOptionField} for the OAuth client id. */
	@JsonProperty("clientId")
	@OptionFieldDescription(description = "OAuth client id")
	public String clientId;

	/** {@link ServerOptionField} for the OAuth client secret. */
	@JsonProperty("clientSecret")
	@OptionFieldDescription(description = "OAuth client secret")
	@APasswordOption
	public String clientSecret;

	/** {@link ServerOptionField} for skipping the collaborator check. */
	@JsonProperty("skipCollaboratorCheck")
	@OptionFieldDescription(description = "Skip check if the current user is a collaborator during project creation")
	public boolean skipCollaboratorCheck = false;

	/** {@link ServerOptionField} flag used for enabling SSO. */
	@JsonProperty("useForSso")
	@OptionFieldDescription(description = "Use GitHub for Single Sign On (SSO)")
	public boolean useForSso = true;

	/** {@link ServerOptionField} for the user auto creation. */
	@JsonProperty("createUserOnFirstLogin")
	@OptionFieldDescription(description = "Create a new user on first login")
	public boolean createUserOnFirstLogin = true;

	@Override
	public String validate() {
		// An unconfigured application is valid, so validation is skipped until private key, client
		// id and secret are all set.
		if (!isConfigured()) {
			return null;
		}

		// serverUrl is checked before the app id so that its message comes first; validateUrl
		// repeats this check for its own callers.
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
			// The isEmpty check guards Long.parseLong against null; zero and negative ids are
			// rejected, e.g. "0" or "-5".
			if (StringUtils.isEmpty(appId) || getAppId() <= 0) {
				return "Invalid app id: must be positive number";
			}
		} catch (NumberFormatException e) {
			return "Invalid app id: " + e.getMessage();
		}

		String urlIssues = validateUrl();
		if (urlIssues != null) {
			return urlIssues;
		}

		// Runs last because it makes a network call and only makes sense once every local check
		// has passed.
		return validateConnectivity();
	}

	/** Verify connectivity by accessing the GitHub API. */
	private String validateConnectivity() {
		// The throwaway in-memory token index keeps the connection test from writing tokens into
		// persistent storage.
		AccessTokenIndex accessTokenIndex = new AccessTokenIndex(new InMemoryStore());
		GithubMachineManClient client = new GithubMachineManClient(this, accessTokenIndex);
		try {
			GithubMachineManClient.App app = client.getApp();
			// The app is only accepted if GitHub returns the same id that is configured.
			if (getAppId() == app.getId()) {
				return null;
			}

			return "App ID returned (" + app.getId() + ") differs from configured App ID!";
		} catch (ServiceCallException e) {
			return "Failed to contact GitHub API: " + e.getMessage();
		}
	}

	/** Verify that the server URL is a valid GitHub endpoint. */
	private String validateUrl() {
		if (StringUtils.isEmpty(serverUrl)) {
			return "Server URL not provided!";
		}

		try {
			URL url = new URL(serverUrl);

			// Only the keys of PROTOCOL_TO_PORT are used here, so http and https are the accepted
			// protocols.
			if (!PROTOCOL_TO_PORT.containsKey(url.getProtocol())) {
				return "Unsupported protocol: " + url.getProtocol();
			}

			if (StringUtils.stripSuffix(url.getPath(), "/").isEmpty()) {
				return null;
			}

			return "Path of server URL must be empty!";
		} catch (MalformedURLException e) {
			return "Invalid server URL: " + e.getMessage();
		}
	}

	/** Returns the GitHub app id as an long value. */
	public long getAppId() throws NumberFormatException {

		return Long.parseLong(appId);
	}

	/** Checks if the GitHub application is configured. */
	public boolean isConfigured() {

		return !StringUtils.isEmpty(privateKey) && !StringUtils.isEmpty(clientId)
				&& !StringUtils.isEmpty(clientSecret);
	}

	/** Compute the link the user is to be redirected to for an OAuth handshake. */
	public String buildRedirectionLink(String state) {

		// state is appended without encoding, so it must already be safe to use in a URL query.
		return StringUtils.ensureEndsWith(serverUrl, "/") + "login/oauth/authorize?client_id=" + clientId + "&state="
				+ state;
	}

	/** Returns a GitHub base URL for accessing the API endpoint. */
	public String getApiServer() {
		// github.com uses a separate API host, while other hosts use the /api/v3/ path on the
		// configured server.
		if (isPublicGitHub()) {
			return "https://api.github.com/";
		}

		return StringUtils.ensureEndsWith(serverUrl, "/") + "api/v3/";
	}

	/** Checks if the intended server is the public GitHub instance (github.com) */
	public boolean isPublicGitHub() {
		// Throws NullPointerException if serverUrl is null; validation only ensures it is non-null
		// once the app is configured.
		String lowerCaseUrl = serverUrl.toLowerCase();

		// This is a suffix test, so any URL ending in github.com matches, including hosts whose
		// names end with it.
		return lowerCaseUrl.endsWith("github.com") || lowerCaseUrl.endsWith("github.com/");
	}

}
