package com.melnevo.core.authenticate.ldap;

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
 * Implementation of {@link UserImportDelegateBase} for LDAP servers.
 */
public class LDAPUserImportDelegate extends UserImportDelegateBase<LDAPServerDescription> {

	/**
	 * Creates a new {@link LDAPUserImportDelegate} instance for the given server.
	 */
	public LDAPUserImportDelegate(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** Imports or updates a user with the given name. */
	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex,
			ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		// Import and update share one code path, so an existing user is refreshed from LDAP rather
		// than duplicated.
		return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(), userIndex,
				optionIndex, getLogger(), messageBroker);
	}

}
