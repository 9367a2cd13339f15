/*
 * Describes the credentials-based GitHub issue connector for EIssueTracker.GITHUB. It binds that
 * tracker type to CredentialsBasedGitHubIssueSynchronizer, and it checks an access token by asking
 * the client for the current user.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration Descriptor for a github.com issue connector.
 */
@ConnectorDescriptor
@SuppressWarnings("unused")
public class GitHubBugTrackerConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	/** Our local logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	public GitHubBugTrackerConnectorDescriptor() {
		super(EIssueTracker.GITHUB);
	}

	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return CredentialsBasedGitHubIssueSynchronizer.class;
	}

	@Override
	protected void validateAccessToken(GitHubIssueClient client) throws ServiceCallException {
		// The returned user is discarded; the call only matters because a rejected token makes it
		// throw ServiceCallException. The base class calls it only when no username but a password
		// was given.
		client.getUser();
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

}
