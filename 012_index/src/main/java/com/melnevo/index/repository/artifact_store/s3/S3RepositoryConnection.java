/*
 * Connects to a repository kept in an S3 artifact store by passing the inherited connection base a
 * factory that builds the S3ArtifactStore on demand. The connection reports its store type as
 * "S3".
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.core.core.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository connection implementation for S3.
 */
public class S3RepositoryConnection
		extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, S3ArtifactStore> {

	/** Constructor. */
	protected S3RepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
									 S3RepositoryInfo repositoryInfo, IProfilingMonitor monitor, ReportMappingSupport
											 reportMappingSupport, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// The factory reads the shared client factory and the external credentials and credentials
		// process of the constructor's repositoryInfo, so every store it builds uses the
		// credentials given at construction.
		super(connectorBaseParameterStep, repositoryInfo, monitor, reportMappingSupport,
				s3RepositoryInfo -> S3ArtifactStore.createS3ArtifactStore(
						S3RepositoryInfo.getClientFactory(),
						repositoryInfo.getExternalCredentials(),
						repositoryInfo.getCredentialsProcess()),
				parallelTaskExecutor);
	}

	@Override
	protected String getArtifactStoreType() {
		return "S3";
	}

}
