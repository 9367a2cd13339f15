/*
 * Imports a TFS group on the single server this strategy was built for. It resolves the group by
 * display name, then lists its member user IDs through TfsAuthorizationUtils, using the
 * credentials given at construction. TFS never creates or updates user records here, because
 * updateOrImportUser always returns empty. Members are only handed on as ID strings keyed by this
 * server.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/** GroupImportStrategy that syncs TFS groups */
public class TfsGroupImportStrategy extends GroupImportStrategyBase<TfsAuthorizationServerDescription> {

    private ExternalCredentials externalCredentials;

    public TfsGroupImportStrategy(NamedServer<TfsAuthorizationServerDescription> server, ExternalCredentials externalCredentials,
                                  ILogger logger) {
        super(server, logger);
        this.externalCredentials = externalCredentials;
    }

    /**
     * Turns the empty Optional for an unknown display name into an
     * AuthenticationToolServiceException, so callers never receive a null group.
     */
    @Override
    protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
        return TfsAuthorizationUtils.findGroupByName(externalCredentials, getServer().getName(), groupName)
                .orElseThrow(() -> new AuthenticationToolServiceException("TFS Group '" + groupName + "' does not exist."));
    }

    /**
     * All parameters are ignored. Returning empty means no User object results from TFS for any
     * member name.
     */
    @Override
    protected Optional<User> updateOrImportUser(String userName, NamedServer<TfsAuthorizationServerDescription> server, UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker) {
        // TFS doesn't give us any additional user information, so we do nothing.
        return Optional.empty();
    }

    /**
     * All member IDs go into one ListMap entry under this strategy's own server; optionIndex is
     * not used.
     */
    @Override
    protected ListMap<NamedServer<TfsAuthorizationServerDescription>, String> getUsersInGroup(UserGroup group, ServerOptionIndex optionIndex) throws AuthenticationToolServiceException {
        return ListMap.of(getServer(), TfsAuthorizationUtils.getUsersForGroup(externalCredentials, group));
    }
}
