package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Connector for Artifactory repositories.
 *
 * The Artifactory connector can be parameterized by several patterns to tailor the usage
 * of the connector to different use cases.
 */
public class ArtifactoryRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/**
	 * The repository info contains all the information about the Artifactory
	 * repository. This also serves as a source for the
	 * {@link ArtifactoryRepositoryConnection} which is responsible for doing the
	 * work.
	 */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// The info object must be completed with credentials and the path suffix before the
		// connection reads them, so this call has to come first.
		repositoryInfo.completeInfo(getExternalCredentials(), pathSuffix, externalCredentialsIndex);
		// The same info instance is shared with the connection, which does all repository work
		// through it.
		return new ArtifactoryRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport, repositoryInfo);
	}
}
