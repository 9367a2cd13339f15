/*
 * Lists the branch names found in the configured S3 bucket for a connector configuration. It
 * builds the repository info from the connector configuration, creates an artifact store from the
 * credentials and that info's credentials process, and leaves the branch extraction to the store.
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.s3.S3ClientFactory;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * The {@link S3BranchRetriever} is used to retrieve the branches that are present in the configured bucket.
 */
public class S3BranchRetriever implements IBranchRetriever {
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, @Nullable ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		S3RepositoryInfo info = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration, null);
		// Credentials must be present: a null value fails here with NullPointerException before
		// any client is created.
		S3ArtifactStore client = S3ArtifactStore.createS3ArtifactStore(new S3ClientFactory(),
				Objects.requireNonNull(credentials), info.getCredentialsProcess());
		return client.fetchBranches(info);
	}
}
