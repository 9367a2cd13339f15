/*
 * Imports or refreshes a single user from a Crowd server for the shared import machinery. It uses
 * the same Crowd lookup as the import and synchronize strategies.
 */
package com.melnevo.core.authenticate.crowd;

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

/** Crowd implementation of the user import delegate. */
public class CrowdUserImportDelegate extends UserImportDelegateBase<CrowdServerDescription> {

	public CrowdUserImportDelegate(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// An unknown name yields an empty Optional and leaves the index untouched. A found user is
		// written to userIndex with first name, last name, email and Crowd external ID, and is
		// then returned.
		return CrowdUtils.updateOrImportUser(userName, getServer(), userIndex, messageBroker);
	}
}
