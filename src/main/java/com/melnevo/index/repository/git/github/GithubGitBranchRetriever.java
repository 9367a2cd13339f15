/*
 * Lists the branches of a GitHub repository by authenticating as the configured GitHub App
 * installation instead of with the caller's credentials. fetchBranches loads the app configuration
 * and resolves the installation for the owner part of the repository name. It then obtains an
 * installation token and passes it, together with the repository URI, to the inherited
 * getGitBranches. Failures are mapped to service exceptions according to their cause.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Connects to a GitHub app to fetch branches.
 */
public class GithubGitBranchRetriever extends GitBranchRetriever {

	private final AccessTokenIndex accessTokenIndex;
	private final GitHubInstallationIndex githubInstallationIndex;

	/**
	 * Constructor.
	 *
	 * @param githubInstallationIndex The GitHub installation index.
	 * @param accessTokenIndex        The access token index.
	 * @param serverOptionIndex       The server option index.
	 * @param repositoryDescription   The repository name or path suffix.
	 */
	public GithubGitBranchRetriever(GitHubInstallationIndex githubInstallationIndex, AccessTokenIndex accessTokenIndex,
			ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		super(serverOptionIndex, repositoryDescription);
		this.accessTokenIndex = accessTokenIndex;
		this.githubInstallationIndex = githubInstallationIndex;
	}

	/**
	 * Neither credentials nor connectorConfiguration is read; access comes only from the
	 * installation token of the app.
	 */
	@Override
	public Collection<String> fetchBranches(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		try {
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					serverOptionIndex, null);

			GithubMachineManClient githubClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
			// Only the owner half of the split name is used, to find the installation. A malformed
			// name is reported through BadRequestException because it comes from the request.
			Pair<String, String> organizationAndRepo = GitHubClientHelper.splitRepositoryName(
					repositoryNameOrPathSuffix,
					BadRequestException::new);

			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(
					organizationAndRepo.getFirst(), githubClient, githubInstallationIndex);

			// The URI is built from the app's server URL and the full repository name. The fixed
			// string "username" goes with the installation token, which acts as the password.
			return getGitBranches(getRepositoryUri(applicationDescription.serverUrl, repositoryNameOrPathSuffix).toString(),
					"username", githubClient.getInstallationToken(installationId));
		} catch (GitAPIException e) {
			// Git failures while listing remote branches are reported as a bad request; storage
			// failures become internal errors.
			throw new BadRequestException(e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServiceException(e.getMessage(), e);
		} catch (ServiceCallException e) {
			// An anonymous subclass is instantiated so that the status code of the failed remote
			// call is carried into the thrown ServiceException.
			throw new ServiceException(e.getMessage(), e, e.getStatusCode()) {
			};
		}
	}
}
