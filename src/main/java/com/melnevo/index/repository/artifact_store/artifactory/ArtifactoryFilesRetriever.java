/*
 * Collects the file paths held in an Artifactory repository for a connector configuration. The
 * constructor only stores its inputs, and fetchFiles does all the work. It creates a new client
 * from the credentials and the configured public context path. It then derives repository info
 * from the connector configuration and the optional foreign commit tree index, and delegates the
 * listing to ArtifactStoreUtils.fetchFilesFromArtifactStore.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

public final class ArtifactoryFilesRetriever implements IFilesRetriever {

    /**
     * May be null; passed through to fetchFilesFromArtifactStore unchanged.
     */
    private final @Nullable ProjectConfiguration projectConfiguration;
    private final @NonNull ConnectorConfiguration connectorConfiguration;
    private final @NonNull ExternalCredentials credentials;
    /**
     * May be null; used only when building the repository info.
     */
    private final @Nullable CommitTreeIndex foreignCommitTreeIndex;
    private final @NonNull Logger logger;

    public ArtifactoryFilesRetriever(
            @Nullable ProjectConfiguration projectConfiguration,
            @NonNull ConnectorConfiguration connectorConfiguration,
            @NonNull ExternalCredentials credentials,
            @Nullable CommitTreeIndex foreignCommitTreeIndex,
            @NonNull Logger logger
    ) {
        this.projectConfiguration = projectConfiguration;
        this.connectorConfiguration = connectorConfiguration;
        this.credentials = credentials;
        this.foreignCommitTreeIndex = foreignCommitTreeIndex;
        this.logger = logger;
    }

    /**
     * Nothing is cached between calls, so each call creates a new client and repository info and
     * queries the store again.
     */
    @Override
    public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
        // Used exactly as read from the configuration, without the "artifactory" default that
        // ArtifactoryRepositoryConnection fills in.
        String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
        SimpleArtifactoryClient artifactoryClient = new SimpleArtifactoryClient(credentials, publicContextPath, logger);
        ArtifactoryRepositoryInfo repositoryInfo =
                ArtifactStoreUtils.createArtifactoryRepositoryInfo(connectorConfiguration, foreignCommitTreeIndex);
        return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectConfiguration, connectorConfiguration,
                repositoryInfo, artifactoryClient);
    }
}
