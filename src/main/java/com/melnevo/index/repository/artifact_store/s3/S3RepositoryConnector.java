/*
 * Connector step for S3 data sources. It opens an S3RepositoryConnection from its base parameters
 * and the S3 repository info held in its step parameter object.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

public class S3RepositoryConnector extends ArtifactStoreRepositoryConnectorBase<S3RepositoryInfo> {

	@StepParameterObject
	S3RepositoryInfo repositoryInfo = new S3RepositoryInfo();

	@Override
	protected IRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// The same repositoryInfo instance is passed on, so the connection sees whatever the step
		// has filled in.
		return new S3RepositoryConnection(getBaseParameters(), repositoryInfo, profilingMonitor);
	}

	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
