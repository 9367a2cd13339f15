/*
 * Imports or updates a single GitHub user on request for the organization this delegate was built
 * with. It does so by passing the user name, the stored server, the user index and the message
 * broker to GitHubUtils.updateOrImportUser. The option index parameter is not used.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A handler that can import/update github user information from TS
 */
public class GitHubUserImportDelegate
		extends UserImportDelegateBase<GitHubOrganizationDescription> {

	public GitHubUserImportDelegate(NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Optional<User> updateOrImportUser(String username, UserIndex userIndex,
			ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// The Optional returned by the helper is passed back unchanged. Its contents come entirely
		// from GitHubUtils, the same call behind the import and synchronize strategies.
		return GitHubUtils.updateOrImportUser(username, getServer(), userIndex, messageBroker);
	}


}
