/*
 * Refreshes an existing local user from its GitHub organization. It re-runs the shared import
 * helper under the user's current username and reports the username of the resulting user. Users
 * handled here are tied to the GitHubOAuth authenticator identifier.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Synchronizes a user via GitHub
 */
public class GitHubUserSynchronizeStrategy extends UserSynchronizeStrategyBase<GitHubOrganizationDescription> {

	public GitHubUserSynchronizeStrategy(NamedServer<GitHubOrganizationDescription> organization, ILogger logger) {
		super(organization, logger);
	}

	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex,
			User user, IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// Mapping to the username turns the helper's Optional user into an Optional name. An empty
		// result stays empty, while a found user yields its username.
		return GitHubUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex, messageBroker)
				.map(User::getUsername);
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// This uses GitHubAuthenticator's constant, so the identifier always matches the one that
		// authenticator returns.
		return GitHubAuthenticator.AUTHENTICATOR_NAME;
	}

}
