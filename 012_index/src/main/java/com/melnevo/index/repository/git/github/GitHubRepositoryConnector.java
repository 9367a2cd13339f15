/*
 * Builds Git connections to a GitHub repository that authenticate with a GitHub App installation
 * token instead of stored user credentials. The full constructor takes the repository URI from the
 * descriptor and derives the server base URL from it, and both feed the client helper.
 * createConnection fetches a token on every call and pairs it with the fixed user name
 * "x-access-token". The blank constructor leaves repositoryPath null, so the "repository-path"
 * step parameter must fill it before createConnection runs.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** GitHub repository connector. */
public class GitHubRepositoryConnector extends GitRepositoryConnector {

    /**
     * Absolute repository URI kept as a string. It is parsed as a URI in createConnection and as a
     * URL to find the server base.
     */
    @StepParameter("repository-path")
    private String repositoryPath;

    /**
     * The helper builds its errors with RepositoryException::new, so its failures reach callers as
     * repository errors.
     */
    @StepParameterObject
    private final GitHubClientHelper<RepositoryException> clientHelper;

    /** Creates a blank GitHub connector. */
    public GitHubRepositoryConnector(Logger interactionLogger) {
        clientHelper = new GitHubClientHelper<>(RepositoryException::new, interactionLogger);
    }

    /** Creates a fully initialized GitHub connector. */
    public GitHubRepositoryConnector(GitHubRepositoryConnectorDescriptor connectorDescriptor,
                                     GitHubInstallationIndex installationIndex, ServerOptionIndex serverOptionIndex,
                                     AccessTokenIndex accessTokenIndex, GitIndices indices,
                                     IBranchingLayer branchPointerIndexBranchingLayer, Logger interactionLogger) throws ConnectorValidationException {
        super(connectorDescriptor, indices, branchPointerIndexBranchingLayer);
        // Both the server URL lookup below and the client helper need this value, so it must be
        // set before the helper is built.
        this.repositoryPath = connectorDescriptor.getRepositoryUri().toString();
        clientHelper = new GitHubClientHelper<>(connectorDescriptor.getRepositoryName(),
                getGitHubServerUrl(repositoryPath, connectorDescriptor), installationIndex, serverOptionIndex,
                accessTokenIndex, RepositoryException::new, interactionLogger);
    }

    @Override
    public GitRepositoryConnection createConnection(IProfilingMonitor monitor, ICancelable cancelable,
                                                    IParallelTaskExecutor executor) throws RepositoryException {
        try {
            // A token is requested on every connection, so each connection gets current
            // credentials.
            String password = clientHelper.getInstallationToken();
            URI repositoryUri = new URI(repositoryPath);
            // "x-access-token" is the user name GitHub expects when an installation token is used
            // as the password.
            return new GitRepositoryConnection(getBaseParameters(), this.gitParameters,
                    new GitCredentials("x-access-token", password, repositoryUri,
                            getPrivateKeyOption()),
                    cancelable,
                    true);
        } catch (StorageException | ServiceCallException | URISyntaxException e) {
            // Storage, service and URI parse failures all surface as one RepositoryException type.
            throw new RepositoryException(e);
        }
    }

    private static String getGitHubServerUrl(String repositoryPath,
                                             GitHubRepositoryConnectorDescriptor connectorDescriptor) {
        String githubServerUrl = GitHubRepositoryConnectorDescriptor.DEFAULT_GITHUB_URL;
        try {
            URL url = new URL(repositoryPath);
            githubServerUrl = url.getProtocol() + "://" + url.getHost();
        } catch (MalformedURLException ex) {
            LogManager.getLogger()
                    .info("Failed to get GitHub Server URL for " + connectorDescriptor.getRepositoryName() +
                            ". Using default GitHub " + GitHubRepositoryConnectorDescriptor.DEFAULT_GITHUB_URL + " instead.");
        }
        return githubServerUrl;
    }

}
