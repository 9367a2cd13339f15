/*
 * Builds the GitHub variants of every authentication tool strategy for a named server. Each
 * factory method resolves the organization description with getServer(optionIndex, serverName) and
 * passes it, together with the logger, to a newly created strategy, so every call returns a fresh
 * object bound to that one server. The accounts store parameter of the group factories is never
 * used. User and group auto-completion both return EmptyAutoCompletionStrategy instead of
 * GitHub-specific classes.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.EmptyAutoCompletionStrategy;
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

public class GitHubProvider
		extends AuthenticationToolProviderBase<GitHubOrganizationDescription> {
	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// The server is looked up again for each strategy created, so an unknown server name fails
		// here before any strategy exists.
		return new GitHubUserImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex accountsStore, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		// The accounts store is ignored; GitHub group import needs only the organization
		// description.
		return new GitHubGroupImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(
			ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new GitHubUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(
			ServerOptionIndex optionIndex, ExternalCredentialsIndex accountsStore,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// This builds the same kind of server-bound object as the group import factory. The
		// synchronize strategy later creates its own GitHubGroupImportStrategy from that server.
		return new GitHubGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(
			ServerOptionIndex optionIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		return new GitHubUserImportDelegate(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName, ILogger logger) throws StorageException, BadRequestException {
		// User auto-completion is built from the resolved server like the other strategies, but
		// through EmptyAutoCompletionStrategy.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex, ExternalCredentialsIndex accountsStore, String serverName, ILogger logger) throws StorageException, BadRequestException {
		// Group auto-completion takes the same approach as user auto-completion and ignores the
		// accounts store.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		// This must match GitHubOrganizationDescription.getAuthenticationTool, which also returns
		// GITHUB.
		return EAuthenticationTool.GITHUB;
	}

	@Override
	public Class<GitHubOrganizationDescription> getServerDescriptionClass() {
		// This must stay the generic type parameter, because every strategy built above takes a
		// NamedServer of GitHubOrganizationDescription.
		return GitHubOrganizationDescription.class;
	}
}
