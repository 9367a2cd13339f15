/*
 * Configures an issue connector that reads one GitHub repository's issues through a GitHub App
 * installation instead of account credentials. init opens the access-token index and calls
 * prepareIssueConnectorForValidation, which finds the app and installation for the repository
 * owner and stores the repository's HTML URL and an installation token in fields. It then checks
 * collaborator status with that token. validate passes repositoryUrl and installationToken, which
 * only init assigns, so validate checks real values only after init has run.
 * configureAdditionalIssueTrackerParameters hands the repository name and server URL to
 * AppBasedGitHubIssueSynchronizer as block parameters.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import java.util.OptionalLong;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.GitHubRepositoryConnectorUrl;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * GitHub issue connector based on a GitHub App installed for an organization or user.
 */
public class AppBasedGitHubIssueConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	@ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.")
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	@ConfigExposed(
			name = "Repository name",
			description = "The name of the repository, e.g. 'my-org/my-repository'.",
			visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/**
	 * HTML URL of the repository as reported by the installation; assigned in
	 * prepareIssueConnectorForValidation and checked in validate.
	 */
	private String repositoryUrl;

	/**
	 * Token of the app installation; it is the password for the fixed user name "x-access-token"
	 * in validate and the token for the collaborator check in init.
	 */
	private String installationToken;

	public AppBasedGitHubIssueConnectorDescriptor() {
		super(EIssueTracker.GITHUB_APP_BASED);
		// These options are hidden because init sets the account itself and the installation token
		// serves as the credential.
		hideOption("Account");
		hideOption("Projects");
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AppBasedGitHubIssueSynchronizer.class;
	}

	/** Validates the earliest date and ID patterns and then the access details. */
	@Override
	public void validate() throws ConnectorValidationException {
		ConnectorUtils.validateTimestamp(this.changedSince);

		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern,
				"Issue ID pattern in commit messages");
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern,
				"Issue ID pattern in branch names");

		// Fails if the repository URL cannot be reached with the installation token; both values
		// are null unless init ran before.
		validateAccountDetails(repositoryUrl, "x-access-token", installationToken);
	}


	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// Both parameter names must match the @StepParameter names in
		// AppBasedGitHubIssueSynchronizer, or the step receives no value.
		issueTrackerTriggerBuilder.addBlockParameter("repository-name", repositoryName);
		issueTrackerTriggerBuilder.addBlockParameter("githubServerUrl", gitHubServerUrl.url());

	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		GlobalStorageSystem globalStorageSystem;
		AccessTokenIndex accessTokenIndex;
		// A storage failure while opening the token index is rethrown as a configuration error, so
		// init reports a single exception type.
		try {
			globalStorageSystem = context.getGlobalStorageSystem();
			accessTokenIndex = (AccessTokenIndex) globalStorageSystem.openGlobalIndex(AccessTokenIndex.class);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		GitHubApplicationDescription applicationDescription =
				prepareIssueConnectorForValidation(accessTokenIndex, globalStorageSystem);

		// check if that user is collaborator
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, installationToken,
				RepositoryId.createFromId(repositoryName), context);
	}

	private GitHubApplicationDescription prepareIssueConnectorForValidation(
			AccessTokenIndex accessTokenIndex,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The name must have the form "owner/name"; for example "my-org/my-repository" yields
		// owner "my-org" and name "my-repository".
		RepositoryId repositoryId = RepositoryId.createFromId(repositoryName);
		String organizationOrUser = repositoryId.getOwner();
		try {
			GitHubInstallationIndex githubInstallationIndex =
					(GitHubInstallationIndex) globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class);
			ServerOptionIndex optionIndex =
					(ServerOptionIndex) globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
			OptionalLong appId = GitHubClientHelper.getAppIdFromOrganisationOrUser(organizationOrUser,
					gitHubServerUrl.url(),
					githubInstallationIndex, optionIndex, accessTokenIndex);

			// An empty result means no app is installed for the owner on this server, so nothing
			// further can be resolved.
			if (appId.isEmpty()) {
				throw new ProjectConfigurationException(
						"No installation found for organization or user " + organizationOrUser
								+ ". Maybe you need to install the GitHub App first.");
			}

			// The long app ID is turned into a string by concatenating it with an empty string;
			// for example 123 becomes "123".
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					"" + appId.getAsLong(), gitHubServerUrl.url(),
					(ServerOptionIndex) globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
					ProjectConfigurationException::new);

			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			Long installationId =
					GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client,
							githubInstallationIndex);
			// Looks the repository up only among those granted to the installation, so an existing
			// repository the app may not access fails in the same way as a missing one.
			InstallationRepository repository =
					client.getInstallationRepositories(installationId).getRepositoryByName(repositoryId.getName())
							.orElseThrow(() -> new ProjectConfigurationException(
									"Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository."));

			this.repositoryUrl = repository.getHtmlUrl();
			// Fills the inherited account field with a fixed value, because the real credential is
			// the installation token.
			this.accountIdentifier = new AccountCredentials("unused-dummy");
			this.installationToken = client.getOrCreateInstallationToken(installationId);

			return applicationDescription;
		} catch (StorageException | ServiceCallException e) {
			// Storage and GitHub service call failures are both rethrown as configuration errors
			// carrying the cause.
			throw new ProjectConfigurationException(e);
		}
	}
}
