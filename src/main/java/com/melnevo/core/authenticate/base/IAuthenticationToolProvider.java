package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/** Provider for authentication tools (external servers used to store user data). */
public interface IAuthenticationToolProvider {

    /**
     * Creates an import strategy object, which allows importing users with
     * group information considered.
     */
    UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex storage, String serverName, ILogger logger)
            throws StorageException, BadRequestException;

    /**
     * Creates an import strategy object, which allows importing
     * groups with their users.
     */
    GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex storage,
                                                         ExternalCredentialsIndex credentialsIndex, String serverName, ILogger logger)
            throws StorageException, BadRequestException;

    /** Creates an import strategy object, which allows synchronizing users */
    UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex storage, String serverName,
                                                                 ILogger logger) throws StorageException, BadRequestException;

    /**
     * Creates an import strategy object, which allows synchronizing
     * groups with their users.
     */
    GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex storage,
                                                                   ExternalCredentialsIndex credentialsIndex, String serverName, ILogger logger)
            throws StorageException, BadRequestException;

    /** Creates an import delegate object, which allows to delegate user import to a different server. */
    UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex storage, String serverName, ILogger logger)
            throws StorageException, BadRequestException;

    /** Creates an Auto completion strategy object for autocompletion of users. */
    AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex storage, String serverName,
                                                                   ILogger logger) throws StorageException, BadRequestException;

    /** Creates an Auto completion strategy object for autocompletion of groups. */
    AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex storage,
                                                                    ExternalCredentialsIndex credentialsIndex, String serverName, ILogger logger)
            throws StorageException, BadRequestException;

    /** Returns the configured servers for this authentication tool. */
    List<String> getServerList(ServerOptionIndex storage) throws StorageException;

    /** Getter. */
    EAuthenticationTool getAuthenticationTool();

    /** Getter. */
    Class<? extends ServerDescriptionBase> getServerDescriptionClass();
}
