package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Represents an Artifactory repository. Contains its own information object and
 * creates its own connection.
 */
public class ArtifactoryRepositoryConnector extends ArtifactStoreRepositoryConnectorBase<ArtifactoryRepositoryInfo> {

	/**
	 * The repository information of the Artifactory repository connection.
	 */
	@StepParameterObject
	ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	/**
	 * A new connection is created per call, sharing this connector's repositoryInfo instance.
	 */
	@Override
	protected IRepositoryConnection initializeConnection(IProfilingMonitor monitor) throws RepositoryException {
		return new ArtifactoryRepositoryConnection(getBaseParameters(), repositoryInfo, monitor);
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

}
