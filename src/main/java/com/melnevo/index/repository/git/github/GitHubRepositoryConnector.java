/*
 * Opens a Git connection to a GitHub repository, using the app installation token as the password.
 * The helper supplies the token and the clone URI. All other connection settings are passed on
 * from the inherited Git connector fields unchanged.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Repository connector for Git repositories hosted on GitHub that authenticates using the GitHub app installation
 * token.
 */
public class GitHubRepositoryConnector extends GitRepositoryConnector implements ISolmeRioParameterObject {

    /** {@link SolmeRioParamDoc} */
    @ASolmeRioParameterObject
    public GitHubClientHelper clientHelper = new GitHubClientHelper();

    /** {@inheritDoc} */
    @Override
    public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
        try {
            // The token is fetched first, and this call also initializes the helper that
            // getRepositoryUrl then reuses.
            String installationToken = clientHelper.getInstallationToken(optionIndex, accessTokenIndex,
                RepositoryException::new);
            // The clone URI is looked up in GitHub's list of installation repositories, so a
            // repository the installation cannot access fails here.
            URI url = clientHelper.getRepositoryUrl(optionIndex, accessTokenIndex, RepositoryException::new);
            // This special user name tells GitHub that we are using an installation token to authenticate
            return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
                startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport, url, "x-access-token",
                installationToken, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules,
                subModuleRecursionDepth, getPrivateKeyOption(), logger);
        } catch (StorageException | ServiceCallException e) {
            // Storage and GitHub call failures are wrapped, so callers see only
            // RepositoryException.
            throw new RepositoryException(e);
        }
    }
}
