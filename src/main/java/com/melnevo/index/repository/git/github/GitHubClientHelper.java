/*
 * Resolves a configured "owner/name" repository to a GitHub app installation, and uses it to
 * produce installation tokens, authenticated GitHub clients and the repository's clone URI. The
 * instance methods share lazily set state. The first call to any of them loads the app
 * configuration, builds the machine client and looks up the installation id for the owner. Later
 * calls reuse that state and do not use the indexes passed to them again. Failures are raised
 * through a caller-supplied factory, so each caller gets its own exception type. The static
 * helpers split names, build clients for a given app, and fill the installation index from GitHub.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.OptionalLong;
import java.util.function.Function;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.egit.github.core.client.GitHubClient;

/** Helper object backed by the GitHub installation and server index and credential index */
public class GitHubClientHelper implements ISolmeRioParameterObject {

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "github-repository", attribute = "name")
	public String repositoryName;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "github-installations", attribute = "r-global")
	public GitHubInstallationIndex installationIndex;

	/**
	 * These four fields are set only by ensureInitialized, and the first three hold meaningful
	 * values only once initialized is true.
	 */
	private GitHubApplicationDescription applicationDescription;
	private GithubMachineManClient machineManClient;
	private long installationId;
	private boolean initialized = false;

	public GitHubClientHelper() {
		// needed for solmerio option reading
	}

	/**
	 * Used where the repository name and installation index are known directly rather than
	 * injected as parameters.
	 */
	public GitHubClientHelper(String repositoryName, GitHubInstallationIndex installationIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
	}

	/** Returns the short-lived installation token */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {

		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// A token is requested from the machine client on every call; any reuse of tokens is up to
		// that client.
		return machineManClient.getInstallationToken(installationId);
	}

	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		// Initialization runs once per instance. If any step throws, initialized stays false, and
		// the next call redoes every step and overwrites the partly set fields.
		if (initialized) {
			return;
		}

		applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, exceptionFactory);
		// Only the owner part selects the installation: "acme/widgets" gives "acme".
		String organizationOrUser = splitRepositoryName(repositoryName, exceptionFactory).getFirst();
		machineManClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
		// An owner with no entry in the index fails here, so no client is ever built without an
		// installation id.
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser)
				.orElseThrow(() -> exceptionFactory
						.apply("No installation found for organization or user " + organizationOrUser));
		// This is set last, so it becomes true only after every field above has been assigned.
		initialized = true;
	}

	/** Splits a repository name into its organization/user and the repository name */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName,
			Function<String, X> exceptionFactory) throws X {
		// The limit of 2 keeps further slashes in the repository part: "a/b/c" gives ("a", "b/c").
		// "acme" or the empty string gives one part and is rejected, while "acme/" gives ("acme",
		// "") and passes.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory
					.apply("Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	/** Creates a {@link GitHubClient} for the configured application and current installation. */
	public <X extends Exception> GitHubClient createGitHubClient(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {

		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		GitHubClient client = createGitHubClient(
			applicationDescription, exceptionFactory);
		// The token is fetched again for every client created; the ensureInitialized inside
		// getInstallationToken is a no-op by now.
		client.setOAuth2Token(getInstallationToken(optionIndex, accessTokenIndex, exceptionFactory));
		return client;
	}

	/** Creates a {@link GitHubClient} for the configured application. */
	public static <X extends Exception> GitHubClient createGitHubClient(
			GitHubApplicationDescription applicationDescription,
			Function<String, X> exceptionFactory) throws X {
		// A public GitHub app uses the library's default host. Otherwise only the host, port and
		// protocol of the server URL are used, and any path is dropped. A URL without an explicit
		// port yields -1 from getPort.
		if (applicationDescription.isPublicGitHub()) {
			return new GitHubClient();
		}
		try {
			URL url = new URL(applicationDescription.serverUrl);
			return new GitHubClient(url.getHost(), url.getPort(), url.getProtocol());
		} catch (MalformedURLException e) {
			throw exceptionFactory
					.apply("Invalid GitHub url " + applicationDescription.serverUrl + ": " + e.getMessage());
		}
	}

	/** Retrieves the repository URL from GitHub */
	public <X extends Exception> URI getRepositoryUrl(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {

		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// The part after the first slash is matched by name against the repositories this
		// installation can access.
		String name = splitRepositoryName(repositoryName, exceptionFactory).getSecond();
		try {
			GithubMachineManClient.InstallationRepository repository = machineManClient
					.getInstallationRepositories(installationId).getRepositoryByName(name)
					.orElseThrow(() -> exceptionFactory.apply(
							"Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository."));
			// The clone URL comes from GitHub's answer rather than being built from the configured
			// name.
			return UrlUtils.convertUriFromUrl(repository.getCloneUrl());
		} catch (URISyntaxException e) {
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}
	}

	/**
	 * Finds and returns the installation id for the given organization or user if an installation exists. Returns
	 * null if not. Retrieves the organization or user to id list from GitHub {@link GithubMachineManClient} and
	 * adds it to the given installation index if not already there.
	 */
	public static Long findInstallationForOrganizationOrUser(String organizationOrUser,
			GithubMachineManClient client, GitHubInstallationIndex installationIndex)
			throws StorageException, ServiceCallException {

		// The index is checked first, so known owners cost no GitHub call.
		OptionalLong installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		// On a miss, every installation of the app is fetched and written to the index, keyed by
		// account name. Each miss therefore costs one full listing.
		installationIndex.addInstallations(client.getAllInstallations().stream()
				.map(installation -> Pair.createPair(installation.getAccountName(), installation.getId()))
				.collect(PairList.toPairList()));

		installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		// If the owner is still absent after the refresh, the result is null and not an empty
		// optional.
		return installationId.isPresent() ? installationId.getAsLong() : null;
	}
}
