/*
 * Lists file metadata from an S3 data source. The connector configuration is converted into S3
 * repository info, which supplies the optional credentials process for a new SimpleS3Client. The
 * shared artifact-store helper then filters and fetches the files with that client, using both the
 * configuration and the derived info.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves metadata of existing files from the configured S3 data source. The logic for filtering and retrieving the
 * metadata is encapsulated in the {@link ArtifactStoreFilesRetrieverUtils} class
 */
public class S3FilesRetriever implements IFilesRetriever {

	@Override
	public Collection<String> fetchFiles(
			ProjectMetaInfo projectMetaInfo,
			String username,
			ExternalCredentials externalCredentials,
			ConnectorConfiguration connectorConfiguration
	) throws RepositoryException, ProjectConfigurationException {
		S3RepositoryInfo connectorInfo = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(connectorConfiguration);

		// The URI, username and password come from the caller's external credentials, not from the
		// connector info; a missing credentials process becomes null.
		SimpleS3Client client = new SimpleS3Client(
				externalCredentials.uri,
				externalCredentials.username,
				externalCredentials.password,
				connectorInfo.getCredentialsProcess().orElse(null)
		);
		return ArtifactStoreFilesRetrieverUtils.fetchFilesFromArtifactStore(
				projectMetaInfo,
				connectorConfiguration,
				connectorInfo,
				client
		);
	}
}
