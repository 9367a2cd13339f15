/*
 * Imports an LDAP group together with its members. The three overrides are hooks called by the
 * base class: one finds the group, one lists the member names for each server, and one imports or
 * updates a single member. Each hook hands its work to LDAPUtils.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link GroupImportStrategyBase} implementation for LDAP groups.
 */
public class LDAPGroupImportStrategy extends GroupImportStrategyBase<LDAPServerDescription> {

	/**
	 * Creates a new logic instance for communicating with the given server.
	 */
	public LDAPGroupImportStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected UserGroup findGroup(String groupName)
			throws AuthenticationToolServiceException, InternalServiceException {
		// The server name is passed along with the connection settings.
		return LDAPUtils.findGroup(groupName, getServer().getDescription(), getServer().getName());
	}

	@Override
	protected ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(UserGroup group,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, InternalServiceException,
			StorageException {
		try {
			// Member names come back keyed by NamedServer, so each name stays tied to the server
			// it was listed under.
			return LDAPUtils.getUsersInGroup(getServer().getName(), getServer().getDescription(), group, optionIndex,
					getLogger());
		} catch (LDAPException e) {
			// LDAPException is turned into the tool-level exception with its cause kept, so
			// callers only deal with AuthenticationToolServiceException.
			throw new AuthenticationToolServiceException("Group import failed", e);
		}
	}

	@Override
	protected Optional<User> updateOrImportUser(String userName,
												NamedServer<LDAPServerDescription> server,
												UserIndex userIndex,
												ServerOptionIndex optionIndex,
												IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		// Unlike the other hooks, this one uses the server argument instead of getServer(), so a
		// member is imported against the server it was listed under.
		return LDAPUtils.updateOrImportUser(userName, server.getDescription(), server.getName(), userIndex, optionIndex,
				getLogger(), messageBroker);
	}
}
