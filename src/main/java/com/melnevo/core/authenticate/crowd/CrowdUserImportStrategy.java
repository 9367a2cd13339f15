/*
 * Import strategy that creates or updates a local user from the Crowd server's record when a name
 * is imported.
 */
package com.melnevo.core.authenticate.crowd;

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

public class CrowdUserImportStrategy extends UserImportStrategyBase<CrowdServerDescription> {

	public CrowdUserImportStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Optional<User> importUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// This is the same lookup as the import delegate: Crowd's record replaces the indexed user
		// and is returned. A name missing on Crowd gives an empty result rather than an exception.
		return CrowdUtils.updateOrImportUser(userName, getServer(), userIndex, messageBroker);
	}
}
