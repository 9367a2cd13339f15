/*
 * Synchronizes one local user against an LDAP server by first resolving the user's DN, then
 * calling updateOrImportUser with that DN, and retrying with the username if the first call finds
 * nothing. It returns the username when an LDAP entry is found, or empty when no DN resolves or
 * neither lookup succeeds. Server description and name come from the base class getters.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** User synchronize strategy for LDAP servers. */
public class LDAPUserSynchronizeStrategy extends UserSynchronizeStrategyBase<LDAPServerDescription> {

	public LDAPUserSynchronizeStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		try {
			// A null result means no DN could be resolved, so the user is skipped with a warning
			// instead of raising an error.
			String uid = LDAPUtils.getUserDN(getServer().getDescription(), user, getServer().getName(), optionIndex,
					getLogger());
			if (uid == null) {
				getLogger().warn("LDAP: Error retrieving dn for: " + user.getUsername());
				return Optional.empty();
			}

			// First we update the user from the cached dn.
			Optional<User> ldapUser = LDAPUtils.updateOrImportUser(uid, getServer().getDescription(), getServer()
					.getName(), userIndex, optionIndex, getLogger(), messageBroker);

			if (!ldapUser.isPresent()) {
				// We were unable to find the user under the cached dn. From here on we'll try to use the username
				// as search parameter anyway.
				getLogger().warn(String.format(
						"Could not find user '%s' under cached dn: '%s'. Falling back on search by username.",
						user.getUsername(), uid));
				// The retry passes the username where the DN went before, on the same call.
				ldapUser = LDAPUtils.updateOrImportUser(user.getUsername(), getServer().getDescription(),
						getServer().getName(), userIndex, optionIndex, getLogger(), messageBroker);
			}

			if (!ldapUser.isPresent()) {
				getLogger().warn("LDAP: Trying to synchronize non-existing LDAP user: " + user.getUsername());
				return Optional.empty();
			}

			// The returned LDAP user is only checked for presence, and the result is the local
			// user's username.
			return Optional.of(user.getUsername());
		} catch (LDAPException e) {
			// LDAP SDK errors are wrapped in the service exception, while StorageException
			// propagates unchanged.
			throw new AuthenticationToolServiceException("Synchronizing users failed: ", e);
		}
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// Links this strategy to the LDAP authenticator's identifier.
		return LDAPAuthenticator.IDENTIFIER;
	}
}
