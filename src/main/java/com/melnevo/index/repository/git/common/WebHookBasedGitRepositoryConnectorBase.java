package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for Git repository connectors that rely on web hooks for updates
 * (Github, Bitbucket Cloud, Bitbucket Server). This is basically a git connector
 * where the repository path is provided as a parameter constant.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase
		extends GitRepositoryConnector implements ISolmeRioParameterObject {

	/**
	 * Repository name (this is used by the web hooks to identify the connector
	 * that the web hook is sent to).
	 */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** The URL of this repository */
	@ASolmeRioFieldParameter(parameter = "repository-path", attribute = "value")
	public String repositoryPath;

	/**
	 * Set only by createConnection, so the getter returns null until a connection has been
	 * created.
	 */
	private ExternalCredentials externalAccountCredentials;

	@Override
	public IRepositoryConnection createConnection(ILogger logger)
			throws RepositoryException {

		// Credentials are fetched again on every connection so later password changes are picked
		// up.
		externalAccountCredentials = getExternalCredentials();

		URI repositoryUri;
		try {
			// A malformed repository path surfaces as a RepositoryException rather than an
			// unchecked error.
			repositoryUri = new URI(this.repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
		return new GitRepositoryConnection(connectionIdentifier,
				defaultBranchName, codePatternSupport, startDateOrRevision,
				endDateOrRevision, this.branchingEnabled,
				branchPatternSupport, repositoryUri, getUsername(),
				externalAccountCredentials.password, getWorkingDirectory(),
				projectId, gitInfoIndex, includeSubModules,
				subModuleRecursionDepth, getPrivateKeyOption(), logger);
	}

	/**
	 * Returns the username of the user accessing the repository.
	 */
	protected abstract String getUsername();

	public ExternalCredentials getExternalAccountCredentials() {
		return externalAccountCredentials;
	}
}
