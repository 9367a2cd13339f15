/*
 * Synchronizes issues using the configured URL and account credentials. init splits the URL into
 * owner and repository name and derives the API base from the prefix before them. It then builds
 * the client with the account's username and password.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Synchronizes with the REST API of a GitHub repository.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class CredentialsBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

	/** This component's logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private String repositoryUser;
	private String repositoryName;


	@Override
	protected void init() {
		String url = getUrl();
		// A URL from which no owner and repository can be taken aborts init with
		// IllegalArgumentException.
		Pair<String, String> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url)
				.orElseThrow(() -> new IllegalArgumentException("Illegal repository URL: " + url));
		repositoryUser = repositoryData.getFirst();
		repositoryName = repositoryData.getSecond();

		// Keeps everything before the last occurrence of "owner/repo": a URL "<host>/owner/repo"
		// yields "<host>/".
		String githubUrl = url.substring(0, url.lastIndexOf(repositoryUser + "/" + repositoryName));
		gitHubClient = new GitHubIssueClient(GitHubUtils.getApiBaseUrl(githubUrl), getUsername(), getPassword(),
				LOGGER);

		determineStandardFieldTypeMappings();
	}

	@Override
	protected PlatformRepositoryIdentifier getRepositoryIdentifier() {
		// Reads the fields set by init, so it is valid only after init has run.
		return new PlatformRepositoryIdentifier(repositoryUser, repositoryName);
	}
}
