/*
 * Builds the TFS-specific user and group strategies for a named server. Each factory first
 * resolves that server's TfsAuthorizationServerDescription from the option index via getServer.
 * Group import, group synchronization and group auto-completion also receive the external
 * credentials resolved by getCredentials, which fails early with BadRequestException when the
 * account is not stored. User import, user synchronization and the user import delegate get only
 * the server and logger, because this provider offers no user data from TFS. User auto-completion
 * falls back to the generic EmptyAutoCompletionStrategy instead of a TFS class.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.EmptyAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Authorization provider for TFS. Provides no user information, only allows for group assignment
 */
public class TfsAuthorizationProvider extends AuthenticationToolProviderBase<TfsAuthorizationServerDescription> {

	/**
	 * No credentials lookup is needed here, so this succeeds even when the named account has not
	 * been created yet.
	 */
	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex,
				serverName);
		return new TfsUserImportStrategy(server, logger);
	}

	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex,
				serverName);
		// getCredentials runs before the strategy is constructed. A missing account therefore
		// fails here as a BadRequestException rather than later inside the import.
		return new TfsGroupImportStrategy(server, getCredentials(server, externalCredentialsIndex), logger);
	}

	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex,
				serverName);
		return new TfsUserSynchronizeStrategy(server, logger);
	}

	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex,
				serverName);
		// As with import, the synchronize strategy keeps these credentials and hands them on to
		// the import strategies it creates.
		return new TfsGroupSynchronizeStrategy(server, getCredentials(server, externalCredentialsIndex), logger);
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex,
				serverName);
		return new TfsUserImportDelegate(server, logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// Unlike the group variant, no credentials are resolved. The generic
		// EmptyAutoCompletionStrategy is used instead of a TFS-specific class.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex,
				serverName);
		// Group suggestions come from the TFS server itself, so this strategy needs the resolved
		// credentials.
		return new TfsGroupAutoCompletionStrategy(server, getCredentials(server, externalCredentialsIndex), logger);
	}

	/**
	 * The class returned here must match the generic parameter, so that servers loaded for this
	 * provider are typed as TFS authorization descriptions.
	 */
	@Override
	public Class<TfsAuthorizationServerDescription> getServerDescriptionClass() {
		return TfsAuthorizationServerDescription.class;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;

	}

	/**
	 * Delegates the lookup to the description and turns a null result into a BadRequestException
	 * naming the account. Because of this, every group strategy built above is given non-null
	 * credentials.
	 */
	private static ExternalCredentials getCredentials(NamedServer<TfsAuthorizationServerDescription> server,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException, BadRequestException {
		ExternalCredentials credentials = server.getDescription().getAccountCredentials(externalCredentialsIndex);
		if (credentials == null) {
			throw new BadRequestException("Account '" + server.getDescription().accountCredentialsName + "' is not set up");
		}
		return credentials;
	}

}
