/*
 * Retrieves data from a GitHub repository by authenticating as a GitHub App installation, using
 * three indexes opened from global storage or passed in directly. init, getRepositoryUri and
 * checkUserIsCollaborator each build a GitHubAppBasedRepositoryAccessHelper from the connector's
 * "GitHub Server URL" option and those indexes. init stores the application description and
 * returns an installation access token. getInstallation() then supplies the password for the Git
 * credentials. checkUserIsCollaborator requires that init has already assigned the description, so
 * init must run first.
 */
package com.melnevo.index.repository.git.github;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Retrieves data from a Git repository using a GitHub App authentication.
 * Cloning is realized with an access token, that is derived from the GitHub App by specifying a
 * GitHubInstallationToken.
 */
public final class GitHubDataRetriever extends AppBasedGitRepositoryDataRetriever<String> {

	private final @NonNull GitHubInstallationIndex gitHubInstallationIndex;
	private final @NonNull Logger logger;
	/**
	 * Assigned only in init and null until then; checkUserIsCollaborator reads it to decide
	 * whether to check the collaborator and to run the check.
	 */
	private @Nullable GitHubApplicationDescription applicationDescription;

	public GitHubDataRetriever(
			@NonNull GitHubInstallationIndex gitHubInstallationIndex, @NonNull AccessTokenIndex accessTokenIndex,
			@NonNull ServerOptionIndex serverOptionIndex, @NonNull Logger logger,
			@Nullable ProjectConfiguration projectConfiguration, @Nullable ConnectorConfiguration connectorConfiguration,
			@Nullable String username
	) {
		// Project configuration, connector configuration and username may be null and are handed
		// to the base class unchanged.
		super(serverOptionIndex, accessTokenIndex, projectConfiguration, connectorConfiguration, username);
		this.gitHubInstallationIndex = gitHubInstallationIndex;
		this.logger = logger;
	}

	public GitHubDataRetriever(GlobalStorageSystem globalStorage, Logger logger)
			throws StorageException {
		// Opens each index from global storage, so a StorageException on any of them aborts
		// construction, and leaves project configuration, connector configuration and username
		// null.
		this(
				globalStorage.openGlobalIndex(GitHubInstallationIndex.class),
				globalStorage.openGlobalIndex(AccessTokenIndex.class),
				globalStorage.openGlobalIndex(ServerOptionIndex.class),
				logger,
				null,
				null,
				null
		);
	}

	/**
	 * A new access helper is built on every call, and nothing is cached between calls. The helper
	 * gets ProjectConfigurationException::new as its exception factory, while storage,
	 * service-call and URI syntax failures are all wrapped in a RepositoryException.
	 */
	@Override
	protected URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
		var repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(
				gitHubServerUrl,
				repositoryName,
				gitHubInstallationIndex,
				getServerOptionIndex(),
				getAccessTokenIndex(),
				ProjectConfigurationException::new,
				logger);
		try {
			return UrlUtils.parseUri(repositoryAccessHelper.getRepositoryCloneUrl());
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName) throws ProjectConfigurationException {
		// Throws IllegalStateException when init has not run or threw before it assigned the
		// description.
		Preconditions.checkState(applicationDescription != null, "Data retriever was not initialized correctly.");
		// When the application description sets this flag, no collaborator lookup is made and any
		// username passes.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}
		// The repository name is parsed into a platform identifier with
		// ProjectConfigurationException::new as the exception factory, and the check uses the
		// installation value from getInstallation().
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, getInstallation(),
				PlatformRepositoryIdentifier.fromRepositoryName(repositoryName, ProjectConfigurationException::new),
				username, logger);
	}

	@Override
	protected String init(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
		var repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(
				gitHubServerUrl,
				repositoryName,
				gitHubInstallationIndex,
				getServerOptionIndex(),
				getAccessTokenIndex(),
				ProjectConfigurationException::new,
				logger);
		try {
			// The description is assigned before the token is requested, so it stays set even if
			// the token request then throws.
			applicationDescription = repositoryAccessHelper.getApplicationDescription();
			return repositoryAccessHelper.getInstallationAccessToken();
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() {
		// Git authenticates with the fixed username "x-access-token", and the installation value
		// serves as the password.
		return new Pair<>("x-access-token", getInstallation());
	}

	/**
	 * Prefill dummy credentials for the external Git process.
	 */
	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) {
		// Binds the same username and password pair as getConnectorUsernameAndPassword to the
		// string form of the repository URI.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-access-token", getInstallation());
	}
}
