/*
 * Provides repository access for Bitbucket Cloud through an app installation instead of user
 * accounts. init finds the installation that owns a repository by looking the repository up among
 * all stored repositories and taking its workspace. The token, credential and URI methods then
 * work from the installation returned by the base class's getInstallation. Both authentication
 * methods use the fixed username "x-token-auth" with an installation token as the password.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/** Retrieves repository data using a Bitbucket App. */
public class BitbucketCloudDataRetriever
		extends AppBasedGitRepositoryDataRetriever<BitbucketCloudInstallationIndex.BitbucketInstallation> {

	/**
	 * Source of the stored repositories and installations that init reads.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	public BitbucketCloudDataRetriever(AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
			GlobalStorageSystem globalStorageSystem) {
		super(serverOptionIndex, accessTokenIndex);
		this.globalStorageSystem = globalStorageSystem;
	}

	/**
	 * The empty body skips the collaborator check for this retriever.
	 */
	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName) {
		// DO NOTHING
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException {
		// Each call asks getInstallationToken again.
		return new Pair<>("x-token-auth", getInstallationToken());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException {
		// The first argument is a fixed label, and the password is the installation token.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-token-auth",
				getInstallationToken());
	}

	private String getInstallationToken() throws RepositoryException {
		try {
			BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = getInstallation();
			// The token is looked up through the shared access token index for the current
			// installation.
			return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, appInstallation);
		} catch (ServiceCallException | StorageException e) {
			// Service and storage errors both become RepositoryException.
			throw new RepositoryException(e);
		}
	}

	@Override
	protected URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {

		// Validates the repository name format
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
				ProjectConfigurationException::new);

		// This line is only reached for a well-formed name, because a bad name throws
		// ProjectConfigurationException from the split above.
		BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = getInstallation();
		BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
		try {
			BitbucketCloudRepository repository = client.getInstallationRepository(repositoryName);
			// The clone URL from the response is turned into a URI; a missing URL throws
			// ProjectConfigurationException.
			return UrlUtils.convertUriFromUrl(BitbucketUtils.getCloneUrlFromResponse(repository));
		} catch (StorageException | ServiceCallException e){
			throw new RepositoryException(e);
		} catch (URISyntaxException e) {
			// A clone URL that is not a valid URI counts as a configuration error, not a
			// repository error.
			throw new ProjectConfigurationException("Invalid repository uri: " + e.getMessage(), e);
		}
	}

	@Override
	protected BitbucketCloudInstallationIndex.BitbucketInstallation init(String repositoryName,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {

		try {
			// Loads every stored repository and groups the repositories by workspace so the given
			// name can be matched.
			Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap =
					BitbucketCloudRepositoryConnectorDescriptor.getWorkspaceToRepositoriesMap(
							BitbucketCloudRepositoryConnectorDescriptor.getAllRepositories(
									globalStorageSystem));

			// The repository name is translated to its UUID-based full name and split; the first
			// part is used as the workspace to look up.
			Pair<String, String> workspaceAndRepositoryUuids = GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(
					BitbucketCloudRepositoryConnectorDescriptor.getRepositoryUUIDFullName(
							repositoryName, workspaceToRepositoriesMap), ProjectConfigurationException::new);

			// The installation found for that workspace becomes the result of init.
			return BitbucketCloudRepositoryConnectorDescriptor.findInstallationForOrganizationOrUser(
					workspaceAndRepositoryUuids.getFirst(), globalStorageSystem);
		} catch (ServiceCallException | StorageException e) {
			// Unlike the other methods, init reports service and storage errors as
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

}
