package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/**
 * Connector to a Git repository hosted on GitLab. The repository is cloned over HTTPS with the access token of the
 * configured account, which GitLab accepts for the token user name.
 */
public class GitLabRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/** {@inheritDoc} */
	@Override
	protected String getUsername() {
		return GitLabRepositoryConnectorDescriptor.GITLAB_TOKEN_USER_NAME;
	}
}
