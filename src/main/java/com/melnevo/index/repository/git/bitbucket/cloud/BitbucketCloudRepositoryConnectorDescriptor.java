/*
 * Describes the Bitbucket Cloud connector and, in init, turns the configured
 * "team-or-user/repository" name into concrete connection settings. init splits that name and
 * finds the app installation for the team or user. It builds a cloud client from the
 * installation's credentials, confirms the installation can see the repository, and then fills
 * url, username, password and accountIdentifier. The accountIdentifier joins the clone URL and the
 * client's info with "#:#", the format the connector later splits. When a project is being
 * created, the requesting user must also be a collaborator on the repository. The remaining
 * overrides name the processor classes and the repository parameter path.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketCloudClient;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/** Used to describe the Connector minimal configuration required for indexing. */
public class BitbucketCloudRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET);

		// These two options of the base descriptor are hidden for this connector.
		hideOption("Enable Detailed Line Comments");
		hideOption("Ignore Yellow Findings For Comments");
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return ERepositoryConnector.BITBUCKET.getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = context.getGlobalStorageSystem();
		try {
			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);
			// Splitting reuses the GitHub helper. A malformed name is reported through the passed
			// ProjectConfigurationException constructor.
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(this.repositoryName,
					ProjectConfigurationException::new);
			String teamOrUser = parts.getFirst();
			// This local shadows the field: it holds only the part after the team or user, while
			// the field keeps the full name.
			String repositoryName = parts.getSecond();
			BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = findInstallationForOrganizationOrUser(
					teamOrUser, globalStorageSystem);
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation.getInstallationUsername(),
					appInstallation.getClientKey(), appInstallation.getSharedSecret(), accessTokenIndex);
			// The lookup searches only the repositories the installation exposes, so a repository
			// that exists but is not granted to the installation also ends up in the exception.
			BitbucketInstallationRepositories.InstallationRepository repository = client.getInstallationRepositories()
					.getRepositoryByName(repositoryName)
					.orElseThrow(() -> new ProjectConfigurationException("Repository " + repositoryName
							+ " not found. This either does not exist or the installation is not allowed to access the repository."));
			url = BitbucketUtils.getCloneUrlFromResponse(repository);
			// The fixed token username is paired with the installation token as password, matching
			// the credentials the connector uses.
			username = "x-token-auth";
			password = client.getInstallationToken();
			// Built as "cloneUrl#:#info", which the connector later splits into exactly four
			// parts.
			accountIdentifier = new AccountCredentials(url + "#:#"
					+ client.getConcatenatedInfoForAccountIdentifier());
			// Runs after url, username, password and accountIdentifier are already assigned, so a
			// failed check leaves those fields set.
			checkUserIsCollaborator(client, context);
		} catch (StorageException | ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Opens the global installation index and returns the installation registered for the team or
	 * user. If none exists, it throws with a hint to install the app.
	 */
	private static BitbucketCloudInstallationIndex.BitbucketInstallation findInstallationForOrganizationOrUser(
			String organizationOrUser, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, ProjectConfigurationException {
		BitbucketCloudInstallationIndex installationIndex = globalStorageSystem
				.openGlobalIndex(BitbucketCloudInstallationIndex.class, null);
		Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> appInstallation = installationIndex
				.getBitbucketInstallationForTeamOrUsername(organizationOrUser);
		if (appInstallation.isPresent()) {
			return appInstallation.get();
		}
		throw new ProjectConfigurationException("No installation found for organization or user " + organizationOrUser
				+ ". Maybe you need to install the Bitbucket App first.");
	}

	private void checkUserIsCollaborator(BitbucketCloudClient client, ConfigurationInitializationContext context)
			throws ProjectConfigurationException, ServiceCallException, StorageException {
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			// this check is only relevant when a new repository is connected
			return;
		}

		// During project creation a username is mandatory, because the collaborator check needs
		// it.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException(
					"May not create Bitbucket connector from a context without username!");
		}

		// Uses the full repositoryName field, not the short name from init.
		List<String> usernames = client.getCollaboratorUsernames(repositoryName);
		if (!usernames.contains(context.getUsername().get())) {
			throw new ProjectConfigurationException("Your user is not a collaborator for repository " + repositoryName
					+ " and thus is not allowed to create a Melnevo project for it!");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketCloudContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketCloudChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryNameBlockParameter() {
		// Matches the connector's repositoryName annotation, parameter "bitbucket-repository" with
		// attribute "name".
		return "bitbucket-repository.name";
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		// The class is cast through Class<?> to the expected bounded type, with the unchecked
		// warning suppressed.
		return (Class<? extends ISolmeRioProcessor>) (Class<?>) BitbucketCloudPullRequestSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return BitbucketCloudPullRequestAnnotationTrigger.class;
	}
}
