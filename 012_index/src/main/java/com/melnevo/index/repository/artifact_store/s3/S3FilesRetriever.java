/*
 * Lists the files of an artifact kept in an S3 artifact store, using connector and project
 * settings plus the given credentials. The constructor only stores its four arguments, and they
 * are never reassigned. Each fetchFiles call first derives S3 repository info from the connector
 * configuration and the optional foreign commit tree index. It then builds a store from a new
 * client factory, the credentials and that info's credentials process, and hands everything to
 * ArtifactStoreUtils to do the listing.
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;
import com.melnevo.index.s3.S3ClientFactory;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A simple {@link IFilesRetriever} that fetches the files of an artifact from an S3 artifact store.
 */
public final class S3FilesRetriever implements IFilesRetriever {

	private final @NonNull ConnectorConfiguration connectorConfiguration;
	/**
	 * Nullable and passed unchanged to the fetch helper, which alone decides what a missing
	 * project configuration means.
	 */
	private final @Nullable ProjectConfiguration projectConfiguration;
	private final @NonNull ExternalCredentials credentials;
	/**
	 * Nullable and consulted only when the repository info is built.
	 */
	private final @Nullable CommitTreeIndex foreignCommitTreeIndex;

	public S3FilesRetriever(@NonNull ConnectorConfiguration connectorConfiguration,
			@Nullable ProjectConfiguration projectConfiguration, @NonNull ExternalCredentials credentials,
			@Nullable CommitTreeIndex foreignCommitTreeIndex) {
		this.connectorConfiguration = connectorConfiguration;
		this.projectConfiguration = projectConfiguration;
		this.credentials = credentials;
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// Rebuilt on every call with nothing cached, so changes in the connector configuration
		// take effect on the next fetch.
		S3RepositoryInfo info = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration,
				foreignCommitTreeIndex);
		// The store is created after the info because it needs the credentials process that the
		// info carries.
		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectConfiguration, connectorConfiguration, info,
				S3ArtifactStore.createS3ArtifactStore(new S3ClientFactory(), credentials, info.getCredentialsProcess()));
	}
}
