/*
 * Builds the LDAP version of each strategy the authentication framework asks for. Every create
 * method resolves the named server with getServer(optionIndex, serverName) and wraps it, together
 * with the logger, in a new LDAP strategy. As a result, all strategies talk to the server through
 * the LDAPServerDescription settings.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Tool provider for LDAP.
 */
public class LDAPProvider extends AuthenticationToolProviderBase<LDAPServerDescription> {

	/** {@inheritDoc} */
	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		// The server is looked up by name in the option index; StorageException and
		// BadRequestException from that lookup pass straight to the caller.
		return new LDAPUserImportStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		// This is the same strategy type that LDAPGroupSynchronizeStrategy creates for its own
		// import work.
		return new LDAPGroupImportStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// Each call builds a new strategy; nothing is cached between calls.
		return new LDAPUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		// The synchronize strategy builds its own import strategy internally rather than reusing
		// the one from createGroupImportStrategy.
		return new LDAPGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		// The delegate, the user import strategy and the group import strategy all reach
		// LDAPUtils.updateOrImportUser, so users are imported along one path.
		return new LDAPUserImportDelegate(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// User suggestions come from LDAPUtils.listUserNamesWithPrefix.
		return new LDAPUserAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		// Group suggestions come from LDAPUtils.listGroupNamesWithPrefix.
		return new LDAPGroupAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public Class<LDAPServerDescription> getServerDescriptionClass() {
		// This is the description type the option index deserializes for LDAP servers.
		return LDAPServerDescription.class;
	}

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		// This must match the tool kind used by LDAPServerDescription and LDAPAuthenticator.
		return EAuthenticationTool.LDAP;
	}
}
