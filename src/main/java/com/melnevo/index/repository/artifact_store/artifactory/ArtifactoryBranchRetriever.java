/*
 * Lists the branches stored in an Artifactory repository for a given connector configuration. Each
 * call builds a fresh client from the credentials and the configured public context path. It then
 * derives the repository info from the configuration and asks the client for the branches.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.IBranchRetriever;

import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

public class ArtifactoryBranchRetriever implements IBranchRetriever {

    private final Logger interactionLogger;

    public ArtifactoryBranchRetriever(Logger interactionLogger) {
        this.interactionLogger = interactionLogger;
    }

    @Override
    public Set<String> fetchBranches(
            boolean projectExists,
            String username,
            @Nullable
            ExternalCredentials credentials,
            ConnectorConfiguration connectorConfiguration
    ) throws RepositoryException, ProjectConfigurationException {
        // Credentials are declared nullable but are required here: null fails with
        // IllegalArgumentException before any client is built.
        Preconditions.checkArgument(credentials != null);
        // Passed to the client unchanged, without the "artifactory" default that
        // ArtifactoryRepositoryConnection fills in.
        String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
        SimpleArtifactoryClient artifactoryClient =
                new SimpleArtifactoryClient(credentials, publicContextPath, interactionLogger);
        // The repository info is built with a null foreign commit tree index.
        ArtifactoryRepositoryInfo repositoryInfo =
                ArtifactStoreUtils.createArtifactoryRepositoryInfo(connectorConfiguration, null);
        return artifactoryClient.fetchBranches(repositoryInfo);
    }
}
