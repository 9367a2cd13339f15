/*
 * Connects Crowd to the generic authentication tool framework. Each create method resolves the
 * named server through getServer(optionIndex, serverName) and wraps it, with the caller's logger,
 * in the matching Crowd strategy or delegate. The provider declares no fields, so every call
 * builds a new object from the server resolved at that moment.
 */
package com.melnevo.core.authenticate.crowd;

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

/** Crowd specific implementation of the {@link IAuthenticationToolProvider}. */
public class CrowdProvider extends AuthenticationToolProviderBase<CrowdServerDescription> {

    @Override
    public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
            ILogger logger) throws StorageException, BadRequestException {
        // serverName picks which configured Crowd server the user import strategy talks to.
        return new CrowdUserImportStrategy(getServer(optionIndex, serverName), logger);
    }

    @Override
    public GroupImportStrategyBase<CrowdServerDescription> createGroupImportStrategy(ServerOptionIndex optionIndex,
            ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
            throws StorageException, BadRequestException {
        // The same resolved server backs the group import, and it is also what
        // CrowdGroupImportStrategy.getUsersInGroup uses as its only map key.
        return new CrowdGroupImportStrategy(getServer(optionIndex, serverName), logger);
    }

    @Override
    public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
            String serverName, ILogger logger) throws StorageException, BadRequestException {
        // Each call gets a new user synchronization strategy for the server resolved at that
        // moment.
        return new CrowdUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
    }

    @Override
    public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
            ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
            throws StorageException, BadRequestException {
        // The synchronize strategy created here builds its own group import strategy through
        // createGroupImportStrategy, not through this provider.
        return new CrowdGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
    }

    @Override
    public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
            ILogger logger) throws StorageException, BadRequestException {
        // The user import delegate receives the same resolved server and logger as the strategies.
        return new CrowdUserImportDelegate(getServer(optionIndex, serverName), logger);
    }

    @Override
    public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
            String serverName, ILogger logger) throws StorageException, BadRequestException {
        // User and group autocompletion are built separately, each bound to the server resolved at
        // that moment.
        return new CrowdUserAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
    }

    @Override
    public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
            ExternalCredentialsIndex externalCredentialsIndex, String serverName, ILogger logger)
            throws StorageException, BadRequestException {
        // The group autocompletion strategy built here forwards the limit to CrowdUtils.
        return new CrowdGroupAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
    }

    @Override
    public Class<CrowdServerDescription> getServerDescriptionClass() {
        // Matches the type parameter and the class that CrowdAuthenticator passes to its base.
        return CrowdServerDescription.class;
    }

    @Override
    public EAuthenticationTool getAuthenticationTool() {
        // The same CROWD constant that CrowdServerDescription and CrowdAuthenticator return.
        return EAuthenticationTool.CROWD;
    }

}
