/*
 * Lists the branches of an S3 data source. The connector configuration is turned into S3
 * repository info, and a SimpleS3Client is built from the external credentials plus the optional
 * credentials process. The branch lookup is then handed to that client.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

public class S3BranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(
			boolean projectExists,
			String username,
			ExternalCredentials credentials,
			ConnectorConfiguration configuration
	) throws RepositoryException, ProjectConfigurationException {
		S3RepositoryInfo repositoryInfo = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(configuration);

		// An absent credentials process is passed as null, so the client is built without one.
		SimpleS3Client client = new SimpleS3Client(
				credentials.uri,
				credentials.username,
				credentials.password,
				repositoryInfo.getCredentialsProcess().orElse(null)
		);
		return client.fetchBranches(repositoryInfo);
	}
}
