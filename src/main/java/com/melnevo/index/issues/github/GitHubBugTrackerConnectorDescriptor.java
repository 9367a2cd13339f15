/*
 * Describes a GitHub issue-tracker connector: it registers GitHubIssueSynchronizer as the
 * processor for issue synchronization and checks account details by requesting the first page of
 * issues from the repository named in the URL. Both constructors end in the credentialed one,
 * which passes the GITHUB tracker type to the base class and then calls autoExpose.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Descriptor for GitHub bug tracker connectors.
 */
public class GitHubBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Constructor without account credentials. */
	public GitHubBugTrackerConnectorDescriptor() {
		this(null);
	}

	/** Constructor */
	public GitHubBugTrackerConnectorDescriptor(AccountCredentials accountIdentifier) {
		super(EIssueTracker.GITHUB, accountIdentifier);
		autoExpose();
	}

	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return GitHubIssueSynchronizer.class;
	}

	public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// A URL from which no owner and repository pair can be read is rejected before any network
		// access happens.
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (!repositoryData.isPresent()) {
			throw new ConnectorValidationException("Invalid repository url: " + url);
		}
		GitHubClient client = GitHubUtils.createClient(username, password);
		try {
			IssueService issueService = new IssueService(client);
			// Calling next() makes the page iterator send the request, so wrong credentials or an
			// unknown repository surface here as NoSuchPageException; the returned issues are
			// discarded.
			issueService.pageIssues(repositoryData.get().getFirst(), repositoryData.get().getSecond()).next();
		} catch (NoSuchPageException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
