/*
 * Builds the GitHub issue client for the app-based connector, which the descriptor sets up through
 * the trigger parameters "githubServerUrl" and "repository-name". The init step hands the server
 * URL, the repository name and three global indexes to the app-based access helper, which returns
 * an installation access token. That token is stored as the synchronizer's password and used as
 * the client's credential. Retrieval itself is inherited from the base class, which uses the
 * client and the repository identifier built here.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes with the REST API of a GitHub repository.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class AppBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

	/** This component's logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The melnevo internal options database. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex optionIndex;

	/**
	 * Read-only index passed to the access helper together with the option index.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	/**
	 * Declared with write access and passed to the access helper alongside the read-only indexes.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/** The GitHub server to connect to as optionKey in the options database. */
	@StepParameter("githubServerUrl")
	private String gitHubServerUrl;

	/** The repository name to connect to as a string. */
	@StepParameter("repository-name")
	private String repositoryName;

	@Override
	protected void initialize() throws BugTrackerException {
		// Both lifecycle entry points go through init, so the client is built the same way either
		// way.
		init();
	}

	@Override
	protected void init() throws BugTrackerException {
		GitHubAppBasedRepositoryAccessHelper<BugTrackerException> repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(
				gitHubServerUrl, repositoryName, installationIndex, optionIndex,
				accessTokenIndex, BugTrackerException::new, LOGGER);

		try {
			String installationAccessToken = repositoryAccessHelper.getInstallationAccessToken();
			// Stored as the password so that code reading getPassword() sees the installation
			// token.
			setPassword(installationAccessToken);
			// The username is null and the token is passed in the password slot, so the client
			// authenticates with the token alone.
			gitHubClient = new GitHubIssueClient(
					repositoryAccessHelper.getApplicationDescription().getApiServer(),
					null,
					installationAccessToken,
					// Note that we use the installation access token for authentication
					LOGGER
			);
		} catch (ServiceCallException | StorageException e) {
			// Service and storage failures are both reported as BugTrackerException; when this
			// happens the field type mappings below are not registered.
			throw new BugTrackerException("Failed to initialize GitHub issue tracker.", e);
		}
		determineStandardFieldTypeMappings();
	}

	@Override
	protected PlatformRepositoryIdentifier getRepositoryIdentifier() {
		// Uses the one-argument overload on the plain "repository-name" parameter, unlike the
		// descriptor, which passes an exception factory.
		return PlatformRepositoryIdentifier.fromRepositoryName(repositoryName);
	}

}
