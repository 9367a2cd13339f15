/*
 * Connection to an S3 artifact store. The shared artifact-store base class runs the connection and
 * calls back here to build its SimpleS3Client and to get the store type name.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.shared.RepositoryException;

public class S3RepositoryConnection extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, SimpleS3Client> {

	protected S3RepositoryConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			S3RepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor
	) throws RepositoryException {
		super(connectorBaseParameterStep, repositoryInfo, profilingMonitor);
	}

	@Override
	protected SimpleS3Client createClient(S3RepositoryInfo repositoryInfo) {
		// Here the credentials are taken from the repository info itself, unlike the retrievers; a
		// missing credentials process is passed as null.
		return new SimpleS3Client(repositoryInfo.getExternalCredentials().uri, repositoryInfo
				.getExternalCredentials().username, repositoryInfo.getExternalCredentials().password,
				repositoryInfo.getCredentialsProcess().orElse(null));
	}

	@Override
	protected String getArtifactStoreType() {
		return "S3";
	}
}
