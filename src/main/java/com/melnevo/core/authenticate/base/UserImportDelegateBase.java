package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class of a user delegate for an import strategy. */
public abstract class UserImportDelegateBase<ServerDescription extends ServerDescriptionBase> extends
        AuthenticationToolStrategyBase<ServerDescription> {

    /** Constructor. */
    public UserImportDelegateBase(NamedServer<ServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /**
     * Update or import the user
     *
     * @return an optional with the user or empty if the user has not been found/imported.
     */
    public abstract Optional<User> updateOrImportUser(String userName, UserIndex userIndex,
                                                      ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
            StorageException;

}
