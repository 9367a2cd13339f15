/*
 * Imports one user by name from a GitHub organization, using the server given to the constructor.
 * Importing and updating share GitHubUtils.updateOrImportUser, so an existing user is updated
 * rather than rejected here.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

public class GitHubUserImportStrategy
		extends UserImportStrategyBase<GitHubOrganizationDescription> {

	public GitHubUserImportStrategy(NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Optional<User> importUser(String username, UserIndex userIndex,
			ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// The option index is ignored. The result is whatever Optional the shared helper returns
		// for this organization.
		return GitHubUtils.updateOrImportUser(username, getServer(), userIndex, messageBroker);
	}

}
