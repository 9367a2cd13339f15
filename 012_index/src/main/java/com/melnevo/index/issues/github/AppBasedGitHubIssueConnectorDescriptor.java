package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Configuration Descriptor for a github.com issue connector.
 */
@ConnectorDescriptor
@SuppressWarnings("unused")
public class AppBasedGitHubIssueConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	/** This component's logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Needs to be something, else validation fails but as we use the other part interchangeably, we can just use some
	 * name and the createdCredentials will not be stored.
	 */
	private static final String CREDENTIALS_NAME = "unused-dummy";

	/**
	 * Host of the GitHub instance; its url() is passed to the synchronizer as "githubServerUrl"
	 * and used to build the access helper.
	 */
	@ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.", required = true)
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	/**
	 * Given as owner/repo; getRepositoryId parses it and throws ConnectorValidationException when
	 * it cannot be split that way.
	 */
	@ConfigExposed(name = "Repository name", description = "The name of the repository, e.g. 'example-org/example-repo'.", visibility = ConfigExposed.EConfigVisibility.DEFAULT, required = true)
	protected String repositoryName;

	public AppBasedGitHubIssueConnectorDescriptor() {
		// Registers this descriptor as the app-based GitHub tracker, so the synchronizer chosen
		// below is the app-based one.
		super(EIssueTracker.GITHUB_APP_BASED);

		// Hide the option "Account" since we use the App-based authentication. GitHub Issues will be synchronized for this
		// GitHub App itself, so we already know the account and the credentials.
		hideOption("Account");
		// Projects is hidden as well, since the repository is fixed by the repository name option.
		hideOption("Projects");
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AppBasedGitHubIssueSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Key "repository-name" must stay equal to the synchronizer's step parameter.
		issueTrackerTriggerBuilder.setTriggerParameter("repository-name", repositoryName);
		// Key "githubServerUrl" must stay equal to the synchronizer's step parameter.
		issueTrackerTriggerBuilder.setTriggerParameter("githubServerUrl", gitHubServerUrl.url());
	}

	/**
	 * Builds credentials from the app installation instead of a stored account: user
	 * "x-access-token" with the installation token as password, for the repository HTML URL.
	 */
	@Override
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		try {
			GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper = createRepositoryAccessHelper();
			return new ExternalCredentials(CREDENTIALS_NAME,
					repositoryAccessHelper.getRepositoryHtmlUrl(),
					"x-access-token",
					repositoryAccessHelper.getInstallationAccessToken());
		} catch (StorageException | ServiceCallException e) {
			// Storage and service failures surface as validation errors so the configuration UI
			// reports them.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Each call creates a new helper that reads the global storage system; failures become
	 * ConnectorValidationException.
	 */
	private GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> createRepositoryAccessHelper()
			throws ConnectorValidationException {
		try {
			return new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl.url(),
					repositoryName,
					getContext().getGlobalStorageSystem(),
					ConnectorValidationException::new, LOGGER);
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private PlatformRepositoryIdentifier getRepositoryId() throws ConnectorValidationException {
		return PlatformRepositoryIdentifier.fromRepositoryName(repositoryName, ConnectorValidationException::new);
	}

	/**
	 * Checks collaborator access with a freshly issued installation token before the base
	 * validation runs, so repository access problems are reported first.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		try {
			AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(
					createRepositoryAccessHelper().getApplicationDescription(),
					resolveExternalCredentials().password,
					getRepositoryId(),
					getContext(),
					LOGGER
			);
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}

		// Runs only after the collaborator check has passed.
		super.validate();
	}

	@Override
	protected void validateAccessToken(GitHubIssueClient client) {
		// Since we use the app-based authentication here, the access token is created and configured by Melnevo and
		// we do not need to validate it here.
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
}
