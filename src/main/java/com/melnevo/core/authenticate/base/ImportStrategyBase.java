/*
 * Defines the request path shared by user and group imports. process reads the name to import from
 * the query and passes it, together with the indexes and message broker, to the subclass's
 * performImport. Through getUserOrGroup, the subclass chooses which query parameter carries the
 * name.
 */
package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** Strategy for importing a user or group from different authentication tools. */
public abstract class ImportStrategyBase<ServerDescription extends ServerDescriptionBase> extends
        AuthenticationToolServiceStrategyBase<ServerDescription> {

    /** Constructor. */
    public ImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /** {@inheritDoc} */
    @Override
    public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
                          UserIndex userIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException {
        // The groupName argument of performImport receives either a user name or a group name,
        // depending on the subclass.
        return performImport(query, groupIndex, userIndex, optionIndex, getUserOrGroupNameParameter(query),
                messageBroker);
    }

    /** Perform the import. */
    protected abstract Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
                                            ServerOptionIndex optionIndex, String groupName, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, ServiceException, StorageException;

    /** Returns the user or group name to be imported. */
    protected String getUserOrGroupNameParameter(HttpQuery query) throws BadRequestException {
        // The parameter is checked with requireParameter before it is read, so the name only comes
        // from a query that has it. For GroupImportStrategyBase the parameter is "group".
        query.requireParameter(getUserOrGroup());
        return query.getStringParameter(getUserOrGroup());
    }

    /**
     * Returns whether we import a user or a group
     *
     * @see #getUserOrGroupNameParameter(HttpQuery)
     */
    protected abstract String getUserOrGroup();
}
