/*
 * Configures a repository connector that reaches GitHub through a GitHub App installation. init
 * loads the configured app, splits the configured repository name into owner and repository, and
 * looks up the app installation for that owner. It then finds the repository among that
 * installation's repositories and fills the inherited url, username and password, using the
 * installation token as the password. Finally it checks, during project creation, that the user is
 * a collaborator, and for non-public GitHub it checks the server version. Any failure surfaces as
 * a ProjectConfigurationException. The remaining methods name the GitHub-specific blocks and
 * classes the base connector wires in.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.services.GitHubMetaInfoService;

import java.io.IOException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/**
 * The descriptor for the GitHub repository connector
 */
public class GitHubRepositoryConnectorDescriptor
		extends AppBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * This is both the exposed option name and the key the annotation trigger reads with
	 * getOptionValue, so renaming it changes which option the trigger finds.
	 */
	static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";
	static final String CONTEXT_IDENTIFIER_DEFAULT = "melnevo";

	/** Optional context identifier, which defaults to "melnevo". */
	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description = "The context identifier used for uploading the status to GitHub."
			+ " This defaults to '" + CONTEXT_IDENTIFIER_DEFAULT + "', but can be changed if multiple projects "
			+ "should vote for the same GitHub repository.", visibility = EConfigVisibility.EXPERT)
	private String contextIdentifier;

	/** Constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
	}

	/** Returns the readable name of the GitHub connector. */
	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = context.getGlobalStorageSystem();
		try {
			// Constructor references let the helpers raise ProjectConfigurationException directly
			// on a missing or invalid app configuration.
			GitHubApplicationDescription applicationDescription = GitHubUtils
					.loadConfiguredApplication(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
							ProjectConfigurationException::new);
			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			// Splits the full name, e.g. "org/repo" into "org" and "repo". The local
			// repositoryName below holds only the second part, while the field keeps the full
			// name.
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(this.repositoryName,
					ProjectConfigurationException::new);
			String organizationOrUser = parts.getFirst();
			String repositoryName = parts.getSecond();
			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem
					.openGlobalIndex(GitHubInstallationIndex.class, null);
			// A null result means the app is not installed for this owner, which the next check
			// rejects.
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client,
					githubInstallationIndex);
			if (installationId == null) {
				throw new ProjectConfigurationException("No installation found for organization or user "
						+ organizationOrUser + ". Maybe you need to install the GitHub App first.");
			}
			prepareRepositoryInfoAndValidateUser(context, applicationDescription, client, repositoryName,
					installationId);
		} catch (StorageException | ServiceCallException e) {
			// Storage and service failures are wrapped, so callers only ever see
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

	private void prepareRepositoryInfoAndValidateUser(ConfigurationInitializationContext context,
			GitHubApplicationDescription applicationDescription, GithubMachineManClient client, String repositoryName,
			Long installationId)
			throws ProjectConfigurationException, ServiceCallException, StorageException {
		// The repository must appear among the installation's repositories; a repository that
		// exists but was not granted to the installation fails here too.
		GithubMachineManClient.InstallationRepository repository = client.getInstallationRepositories(installationId).getRepositoryByName(repositoryName).orElseThrow(
				() -> new ProjectConfigurationException(
						"Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository.")
		);
		// The clone URL, the username and the token below fill the inherited connection fields
		// used for git access.
		url = repository.getCloneUrl();

		// fixed username for git access with an installation access token
		username = "x-access-token";
		// we use the installation access token as password
		password = client.getInstallationToken(installationId);
		// A fixed account value; git authentication goes through the username and token set above.
		accountIdentifier = new AccountCredentials("unused-dummy");
		// Both checks run after the password is set, because each uses it as the OAuth2 token.
		checkUserIsCollaborator(applicationDescription, context);
		checkServerVersion(applicationDescription);
	}

	private void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
			ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The collaborator check runs only when a project is being created, and it can be turned
		// off in the app description.
		if (context.getReason() == ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION &&
				!applicationDescription.skipCollaboratorCheck) {
			if (!context.getUsername().isPresent()) {
				throw new ProjectConfigurationException(
						"May not create GitHub connector from a context without username!");
			}

			GitHubClient client = GitHubClientHelper
					.createGitHubClient(applicationDescription, ProjectConfigurationException::new);
			client.setOAuth2Token(password);
			CollaboratorService collaboratorService = new CollaboratorService(client);
			try {
				// This uses the field repositoryName, the full "owner/name" form, not the
				// name-only local variable from init.
				if (!collaboratorService.isCollaborator(RepositoryId.createFromId(repositoryName),
						context.getUsername().get())) {
					throw new ProjectConfigurationException("Your user is not a collaborator for repository "
							+ repositoryName + " and thus is not allowed to create a Melnevo project for it!");
				}
			} catch (IOException e) {
				throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
			}
		}
	}

	private void checkServerVersion(GitHubApplicationDescription applicationDescription)
			throws ProjectConfigurationException {
		// Public GitHub needs no version check; only Enterprise instances are queried.
		if (applicationDescription.isPublicGitHub()) {
			return;
		}

		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription,
				ProjectConfigurationException::new);
		client.setOAuth2Token(password);
		try {
			// An installed version that isOutdatedServerVersion judges to be below 2.14 is
			// rejected, with the reported version shown in the message.
			Version minimumVersion = new Version(2, 14);
			String version = new GitHubMetaInfoService(client).getMetaInfoForEnterpriseInstance().getInstalledVersion();
			if (isOutdatedServerVersion(minimumVersion, version)) {
				throw new ProjectConfigurationException(
						"Minimum required GitHub Enterprise version is 2.14.0. Please update your server from version "
								+ version + " to be able to use this connector.");
			}
		} catch (IOException e) {
			// A failure while querying the instance's metadata is reported as a configuration
			// error rather than skipped.
			throw new ProjectConfigurationException("Determining GitHub's instance version failed: " + e.getMessage(),
					e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		// Returns the content updater block as a class name for the base descriptor to use.
		return GitHubContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryNameBlockParameter() {
		// The parameter name under which the repository name is handed to the blocks.
		return "github-repository.name";
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		// The double cast is needed because the synchronizer class is not statically typed as an
		// ISolmeRioProcessor subclass here.
		return (Class<? extends ISolmeRioProcessor>) (Class<?>) GitHubPullRequestSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		// Ties this connector to the trigger that posts check runs for pull requests.
		return GitHubPullRequestAnnotationTrigger.class;
	}

}
