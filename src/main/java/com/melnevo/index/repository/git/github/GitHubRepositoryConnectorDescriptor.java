/*
 * Describes the GitHub repository connector and, during initialization, turns the configured
 * owner/repository name into clone credentials issued through an installed GitHub App. init loads
 * the app configuration and the stored access tokens, splits the name, looks up the app
 * installation for the owner and hands over to prepareRepositoryInfoAndValidateUser. That method
 * fills the inherited url, username, password and accountIdentifier fields from the installation.
 * On project creation the installation token is then used to check that the requesting user is a
 * collaborator on the repository. The remaining overrides name the GitHub-specific processor
 * classes and block parameter that the base class uses.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;

import java.io.IOException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/** Repository descriptor for Git on GitHub. */
public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	/** Parameter name. */
	static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";

	/** Default value for context identifier option. */
	static final String CONTEXT_IDENTIFIER_DEFAULT = "melnevo";

	/** The context identifier used for uploading statuses on GitHub. */
	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description = "The context identifier used for uploading the status to GitHub. This defaults to '"
			+ CONTEXT_IDENTIFIER_DEFAULT + "', but can be changed if multiple projects should vote for the same "
			+ "GitHub repository.", visibility = EConfigVisibility.EXPERT)
	private String contextIdentifier;

	/** Constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
	}

	@Override
	public String getName() {
		// The name comes from the connector enum, so it always matches the type passed to the base
		// constructor.
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = context.getGlobalStorageSystem();

		try {
			// The constructor reference gives the helper a factory for
			// ProjectConfigurationException, so configuration problems surface as the same
			// exception type that init declares.
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
					ProjectConfigurationException::new);

			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			// The inherited repositoryName field is split into owner and repository. The local
			// repositoryName declared below shadows that field for the rest of init, so the
			// installation lookup and the repository search see only the bare repository part.
			Pair<String, String> organizationAndRepo = GitHubClientHelper.splitRepositoryName(repositoryName,
					ProjectConfigurationException::new);
			String organizationOrUser = organizationAndRepo.getFirst();
			String repositoryName = organizationAndRepo.getSecond();

			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem
					.openGlobalIndex(GitHubInstallationIndex.class, null);

			// A null result means the app has no installation for this owner. That case is turned
			// into a configuration error below rather than passed on.
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(
					organizationOrUser, client, githubInstallationIndex);

			if (installationId == null) {
				throw new ProjectConfigurationException("No installation found for organization or user " +
						organizationOrUser + ". Maybe you need to install the GitHub App first.");
			}

			prepareRepositoryInfoAndValidateUser(context, applicationDescription, client, repositoryName,
					installationId);

		} catch (StorageException | ServiceCallException e) {
			// Storage and remote-call failures are rewrapped so that callers of init deal with a
			// single exception type.
			throw new ProjectConfigurationException(e);
		}
	}

	private void prepareRepositoryInfoAndValidateUser(ConfigurationInitializationContext context,
			GitHubApplicationDescription applicationDescription, GithubMachineManClient client, String repositoryName,
			Long installationId) throws ProjectConfigurationException, ServiceCallException, StorageException {

		// The repository must appear in the installation's repository list. If the name is missing
		// there, either it does not exist or the installation may not access it, and both cases
		// give the same error.
		GithubMachineManClient.InstallationRepository repository = client.getInstallationRepositories(installationId)
				.getRepositoryByName(repositoryName).orElseThrow(() ->
						new ProjectConfigurationException("Repository " + repositoryName +
						" not found. This either does not exist or the installation is not allowed to access the repository."));

		url = repository.getCloneUrl();

		// The fixed username is paired with the installation token as password for HTTPS access to
		// the clone URL. The password must be set before checkUserIsCollaborator, which reads it
		// as its OAuth2 token; swapping the two steps would send whatever value password held
		// before.
		username = "x-access-token";
		password = client.getInstallationToken(installationId);
		accountIdentifier = new AccountCredentials("unused-dummy");

		checkUserIsCollaborator(applicationDescription, context);
	}

	private void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
			ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The collaborator check runs only when a project is being created; every other
		// initialization reason returns at once.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			return;
		}
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}
		// The check is made for a specific user, so creation from a context without a username is
		// rejected instead of silently skipped.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException("May not create GitHub connector from a context without username!");
		}

		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription,
				ProjectConfigurationException::new);
		client.setOAuth2Token(password);
		CollaboratorService collaboratorService = new CollaboratorService(client);
		try {
			// Here repositoryName is the inherited field, not the bare name from init. It still
			// holds the full owner/repository string, which RepositoryId.createFromId parses into
			// owner and name.
			if (!collaboratorService.isCollaborator(RepositoryId.createFromId(repositoryName), context.getUsername().get())) {
				throw new ProjectConfigurationException(
						"Your user is not a collaborator for repository " + repositoryName + " and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			// I/O failures of the GitHub API call become configuration errors that keep the
			// original message and cause.
			throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitHubContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	@Override
	protected String getRepositoryNameBlockParameter() {
		// This is the block parameter key that the base class uses to pass the repository name on
		// to the GitHub processors.
		return "github-repository.name";
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		return GitHubPullRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return GitHubPullRequestAnnotationTrigger.class;
	}

}
