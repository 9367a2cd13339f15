/*
 * Imports a single LDAP user by name through LDAPUtils.updateOrImportUser. The same call is made
 * by LDAPUserImportDelegate and LDAPGroupImportStrategy, so a user imported alone goes through the
 * same path as one imported as a group member.
 */
package com.melnevo.core.authenticate.ldap;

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

/**
 * {@link UserImportStrategyBase} implementation for LDAP users.
 */
public class LDAPUserImportStrategy extends UserImportStrategyBase<LDAPServerDescription> {

	/**
	 * Creates a new {@link LDAPUserImportStrategy} instance in
	 * order to communicate with the given server.
	 */
	public LDAPUserImportStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<User> importUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// Although the hook is called importUser, it goes through the update-or-import path, so an
		// existing user is updated rather than duplicated. The call uses this strategy's server
		// description and name.
		return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(), userIndex,
				optionIndex, getLogger(), messageBroker);
	}
}
