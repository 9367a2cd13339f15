/*
 * Opens Git connections to repositories hosted on Bitbucket Cloud. The full constructor hands the
 * shared indexes to the Git base class and copies the repository name from the descriptor.
 * createConnection then splits the inherited account identifier into a repository URL and an
 * installation. It fetches an access token for that installation and builds a Git connection that
 * logs in with the fixed user "x-token-auth" and the token as password. URL, service and storage
 * failures all surface as RepositoryException.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URISyntaxException;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * An access token is used for authentication.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/**
	 * Set from the descriptor by the full constructor; the empty constructor leaves it unset
	 * within this class.
	 */
	@StepParameter(value = "repository-name")
	private String repositoryName;

	/**
	 * Required empty constructor.
	 */
	public BitbucketCloudRepositoryConnector() {
	}

	/**
	 * Creates an instance.
	 */
	public BitbucketCloudRepositoryConnector(BitbucketCloudRepositoryConnectorDescriptor connectorDescriptor,
			GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex,
			AccessTokenIndex accessTokenIndex, PostponedRollbackIndex postponedRollbackIndex,
			IBranchingLayer branchPointerIndexBranchingLayer) {
		super(connectorDescriptor, infoIndex, serverOptionIndex, accessTokenIndex, postponedRollbackIndex,
				branchPointerIndexBranchingLayer);
		// Assigned after the super call, because Java requires the superclass constructor to run
		// first.
		this.repositoryName = connectorDescriptor.getRepositoryName();
	}

	/**
	 * Retrieves the access token, to communicate with Bitbucket Cloud, from the installation index and use it to
	 * create a Git repository connection.
	 */
	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// The pair's first element is the repository URL as a string and its second is the
		// Bitbucket installation used for the token lookup.
		Pair<String, BitbucketCloudInstallationIndex.BitbucketInstallation> account = BitbucketCloudUtils.deserializeAccountIdentifier(accountIdentifier);
		try {
			// The token is fetched on every call, so each new connection uses whatever token the
			// index currently yields for the installation.
			String accessToken = BitbucketCloudUtils.getInstallationToken(gitParameters.getAccessTokenIndex(), account.getSecond());
			// The first pair element is converted to a URI here, which is where a
			// URISyntaxException can come from.
			return new GitRepositoryConnection(getBaseParameters(),
					gitParameters,
					UrlUtils.convertUriFromUrl(account.getFirst()),
					"x-token-auth", accessToken, getPrivateKeyOption());
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			// All three checked failures are wrapped, so callers only have to handle
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}

}
