package com.melnevo.index.repository.git.common;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A git repository connector base. It expects the account details for cloning the repository to be provided by the
 * connector's external credentials.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	/** The URI of the repository in the associated version control system. */
	@StepParameter("repository-path")
	private String repositoryPath;

	/** The credentials used to clone the repository. */
	private ExternalCredentials externalAccountCredentials;

	/** Query constructor */
	protected WebHookBasedGitRepositoryConnectorBase() {
		// Empty constructor for querying the descriptor
	}

	/**
	 * Constructor creating a git repository.
	 *
	 * @param connectorDescriptor           The descriptor describing the connector.
	 */
	protected WebHookBasedGitRepositoryConnectorBase(WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor,
													 GitIndices gitIndices, IBranchingLayer branchPointerIndexBranchingLayer)
			throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		// Overwrites the injected step parameter with the descriptor's repository URI.
		repositoryPath = connectorDescriptor.getRepositoryUri().toString();
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
													IParallelTaskExecutor parallelTaskExecutor)
			throws RepositoryException {
		// Credentials are fetched again for each connection and kept in the field, so getUsername
		// reflects the most recent connection and must not be called before one is created.
		externalAccountCredentials = getExternalCredentials();

		URI repositoryUri;
		try {
			// The repository path is parsed only here, so an invalid path surfaces as a
			// RepositoryException when connecting, not when the connector is built.
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}

		// The final flag is true only when no SSH key identifier is configured.
		return new GitRepositoryConnection(getBaseParameters(), gitParameters,
				new GitCredentials(getUsername(), externalAccountCredentials.password, repositoryUri, getPrivateKeyOption()),
				cancelable, StringUtils.isEmpty(gitParameters.getSshKeyIdentifier()));
	}

	/** Returns the username of the connector used for cloning. */
	protected String getUsername() {
		return externalAccountCredentials.username;
	}

}
