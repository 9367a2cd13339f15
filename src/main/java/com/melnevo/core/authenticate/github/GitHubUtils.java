package com.melnevo.core.authenticate.github;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.egit.github.core.Team;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.service.TeamService;
import org.eclipse.egit.github.core.service.UserService;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;

/**
 * Utility methods for GitHub: the teams and users of a GitHub organization (configured as authentication server),
 * OAuth login via the configured GitHub App, and GitHub repository URLs.
 */
public final class GitHubUtils {

	/** Utility class. */
	private GitHubUtils() {
	}

	/** Returns a client of github.com authenticating with the user name and password (or token). */
	public static GitHubClient createClient(String username, String password) {
		GitHubClient client = new GitHubClient();
		client.setCredentials(username, password);
		return client;
	}

	/**
	 * Returns a client of the GitHub server of the URL (for github.com its API server api.github.com, for another
	 * server, e.g. GitHub Enterprise, its API below /api/v3 with the URL's scheme and port), authenticating with the
	 * user name and password (or token).
	 */
	public static GitHubClient createClient(String username, String password, String serverUrl) {
		URI uri = URI.create(serverUrl.trim());
		GitHubClient client = "github.com".equals(uri.getHost()) ? new GitHubClient()
				: new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
		client.setCredentials(username, password);
		return client;
	}

	/** Returns the client for the organization, authenticated with its configured credentials. */
	private static GitHubClient createClient(NamedServer<GitHubOrganizationDescription> server) {
		return createClient(server.getDescription().username, server.getDescription().password);
	}

	/**
	 * Returns the group for the team with the given name (ignoring case) in the organization.
	 *
	 * @throws AuthenticationToolServiceException
	 *             if the team does not exist or the teams cannot be read.
	 */
	public static UserGroup findTeam(String teamName, NamedServer<GitHubOrganizationDescription> server)
			throws AuthenticationToolServiceException {
		Team team = getTeam(server, teamName).orElseThrow(() -> new AuthenticationToolServiceException("Team '"
				+ teamName + "' was not found in organization " + server.getDescription().organizationName));
		return new UserGroup(teamName, EAuthenticationTool.GITHUB, team.getName(), server.getName());
	}

	/** Returns whether the organization has a team with the given name (ignoring case). */
	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> server, String teamName)
			throws AuthenticationToolServiceException {
		return getTeam(server, teamName).isPresent();
	}

	/**
	 * Returns the login names of the members of the team the group was imported from.
	 *
	 * @throws AuthenticationToolServiceException
	 *             if the team does not exist (any more) or cannot be read.
	 */
	public static List<String> getUserNamesFromGroup(NamedServer<GitHubOrganizationDescription> server,
			UserGroup group) throws AuthenticationToolServiceException {
		Team team = getTeam(server, group.getRemoteGroup()).orElseThrow(
				() -> new AuthenticationToolServiceException("Team '" + group.getRemoteGroup()
						+ "' was not found in organization " + server.getDescription().organizationName));
		try {
			return CollectionUtils.map(new TeamService(createClient(server)).getMembers(team.getId()),
					org.eclipse.egit.github.core.User::getLogin);
		} catch (IOException e) {
			throw new AuthenticationToolServiceException(
					"Reading the members of team '" + team.getName() + "' failed: " + e.getMessage(), e);
		}
	}

	/** Returns the team with the given name (ignoring case) of the organization. */
	private static Optional<Team> getTeam(NamedServer<GitHubOrganizationDescription> server, String teamName)
			throws AuthenticationToolServiceException {
		String organization = server.getDescription().organizationName;
		try {
			return new TeamService(createClient(server)).getTeams(organization).stream()
					.filter(team -> team.getName().equalsIgnoreCase(teamName)).findFirst();
		} catch (IOException e) {
			throw new AuthenticationToolServiceException(
					"Reading the teams of organization " + organization + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the user from GitHub and stores it (new or updated) in the user index, with an authenticator for the
	 * organization's server.
	 *
	 * @return the user or empty if GitHub has no user with that login name.
	 */
	public static Optional<User> updateOrImportUser(String username,
			NamedServer<GitHubOrganizationDescription> server, UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		org.eclipse.egit.github.core.User gitHubUser;
		try {
			gitHubUser = new UserService(createClient(server)).getUser(username);
		} catch (RequestException e) {
			if (e.getStatus() == HttpStatus.SC_NOT_FOUND) {
				return Optional.empty();
			}
			throw new AuthenticationToolServiceException("Reading GitHub user " + username + " failed: " + e.getMessage(),
					e);
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Reading GitHub user " + username + " failed: " + e.getMessage(),
					e);
		}
		User user = createUser(gitHubUser,
				AuthenticationToolUtils.buildAuthenticator(GitHubAuthenticator.AUTHENTICATOR_NAME, server.getName()));
		UserUtils.updateUserInIndex(userIndex, user, Optional.empty(), messageBroker);
		return Optional.of(user);
	}

	/** Creates a Melnevo user for the GitHub user; the name is split at its last blank into first and last name. */
	private static User createUser(org.eclipse.egit.github.core.User gitHubUser, String authenticator) {
		String firstName = null;
		String lastName = gitHubUser.getName();
		if (lastName != null && lastName.trim().contains(" ")) {
			String name = lastName.trim();
			firstName = name.substring(0, name.lastIndexOf(' ')).trim();
			lastName = name.substring(name.lastIndexOf(' ') + 1);
		}
		return new User(gitHubUser.getLogin(), firstName, lastName, gitHubUser.getEmail(), authenticator);
	}

	/**
	 * Returns the Melnevo user of the GitHub user the OAuth access token (of github.com) belongs to. An unknown user is
	 * created if so configured, otherwise empty is returned.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, boolean createUserOnFirstLogin,
			UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		GitHubClient client = new GitHubClient();
		client.setOAuth2Token(accessToken);
		org.eclipse.egit.github.core.User gitHubUser;
		try {
			gitHubUser = new UserService(client).getUser();
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Reading the GitHub user failed: " + e.getMessage(), e);
		}
		User user = userIndex.getValue(gitHubUser.getLogin().toLowerCase());
		if (user != null) {
			return Optional.of(user);
		}
		if (!createUserOnFirstLogin) {
			return Optional.empty();
		}
		user = createUser(gitHubUser, GitHubAuthenticator.AUTHENTICATOR_NAME);
		userIndex.setUser(user, messageBroker);
		return Optional.of(user);
	}

	/**
	 * Exchanges the code GitHub passed to the OAuth callback for an access token of the user, using the client ID
	 * and secret of the app.
	 */
	public static String requestAccessToken(String code, GitHubApplicationDescription application)
			throws ServiceCallException {
		HttpPost request = new HttpPost(StringUtils.ensureEndsWith(application.serverUrl, "/") + "login/oauth/access_token");
		request.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("client_id", application.clientId),
				new BasicNameValuePair("client_secret", application.clientSecret),
				new BasicNameValuePair("code", code)), StandardCharsets.UTF_8));
		AccessTokenResponse response = GithubMachineManClient.executeAndParseRequest(request, HttpStatus.SC_OK,
				AccessTokenResponse.class, null, "application/json");
		if (StringUtils.isEmpty(response.accessToken)) {
			throw new ServiceCallException("GitHub granted no access token: " + response.errorDescription);
		}
		return response.accessToken;
	}

	/**
	 * Returns the configured GitHub App. If none is configured, the exception of the factory is thrown, or null is
	 * returned if the factory is null.
	 */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex optionIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		GitHubApplicationDescription application = ServerOptionRegistry.getInstance().getServerOption(
				GitHubApplicationDescription.OPTION_NAME, GitHubApplicationDescription.class, optionIndex);
		if (application != null && application.isConfigured()) {
			return application;
		}
		if (exceptionFactory == null) {
			return null;
		}
		throw exceptionFactory.apply("No GitHub App is configured (server option "
				+ GitHubApplicationDescription.OPTION_NAME + ").");
	}

	/**
	 * Returns owner and name of the repository from its URL, e.g. ("owner", "repo") for
	 * "https://github.com/owner/repo.git", or empty if the URL does not name a repository.
	 */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		String path;
		try {
			path = new URI(url.trim()).getPath();
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
		if (path == null) {
			return Optional.empty();
		}
		String[] segments = StringUtils.stripSuffix(StringUtils.stripPrefix(path, "/"), "/").split("/");
		if (segments.length != 2 || segments[0].isEmpty() || segments[1].isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(Pair.createPair(segments[0], StringUtils.stripSuffix(segments[1], ".git")));
	}

	/** The answer of GitHub to an access token request. */
	private static class AccessTokenResponse {

		/** The token (null if none was granted). */
		@JsonProperty("access_token")
		private String accessToken;

		/** Why no token was granted. */
		@JsonProperty("error_description")
		private String errorDescription;
	}
}
