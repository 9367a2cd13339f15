/*
 * Base for GitHub issue connector descriptors. validateAccountDetails checks a repository URL and
 * credentials by building a client against the derived API base and performing a test issue fetch.
 * It then hands token checking to the subclass through validateAccessToken.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class GitHubIssueConnectorDescriptorBase extends BugTrackerConnectorDescriptorBase {

    protected GitHubIssueConnectorDescriptorBase(EIssueTracker issueTrackerType) {
        super(issueTrackerType);

        // Exposes the descriptor's configuration options at construction time.
        autoExpose();
    }

    protected void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
        Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
        if (repositoryData.isEmpty()) {
            throw new ConnectorValidationException("Invalid repository url: " + url);
        }
        String repositoryOwner = repositoryData.get().getFirst();
        // Cuts at the first occurrence of the owner name: "<host>/owner/repo" gives "<host>/".
        String githubUrl = url.substring(0, url.indexOf(repositoryOwner));
        GitHubIssueClient client = new GitHubIssueClient(GitHubUtils.getApiBaseUrl(githubUrl), username, password,
                getLogger());

        try {
            client.testGetIssues(new PlatformRepositoryIdentifier(repositoryOwner, repositoryData.get().getSecond()));
            // The token check runs only after the test fetch succeeded, and only with an empty
            // username, a non-empty password and a reason other than BACKUP.
            if (StringUtils.isEmpty(username) && !StringUtils.isEmpty(password) &&
                    ConfigurationInitializationContext.EInitializationReason.BACKUP != getContext().getReason()) {
                // no username but password -> use access token
                validateAccessToken(client);
            }
        } catch (ServiceCallException e) {
            // Failures from the test fetch and from the token check are both reported as
            // ConnectorValidationException.
            throw new ConnectorValidationException(e);
        }
    }

    /**
     * Subclass hook; the credentials-based descriptor calls getUser, while the app-based one does
     * nothing.
     */
    protected abstract void validateAccessToken(GitHubIssueClient client) throws ServiceCallException;

    protected abstract Logger getLogger();
}
