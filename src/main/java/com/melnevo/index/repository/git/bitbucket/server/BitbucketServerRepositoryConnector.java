package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/**
 * Connector to a Git repository hosted on a Bitbucket Server. The repository is cloned with the user name and
 * password of the configured account.
 */
public class BitbucketServerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/** {@inheritDoc} */
	@Override
	protected String getUsername() {
		return getExternalAccountCredentials().username;
	}
}
