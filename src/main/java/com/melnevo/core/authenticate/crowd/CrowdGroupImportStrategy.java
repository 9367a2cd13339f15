/*
 * Fills in the Crowd-specific steps of the base group import: looking up a group by name,
 * importing or updating one user, and listing a group's members. Each step delegates to
 * CrowdUtils. Membership comes back as a ListMap keyed by this strategy's own server, so every
 * member name lands under that single key.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;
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
 * Crowd-specific {@link IGroupImportStrategy}.
 */
public class CrowdGroupImportStrategy extends GroupImportStrategyBase<CrowdServerDescription> {

    public CrowdGroupImportStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    @Override
    protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
        // The lookup runs against the server this strategy was built with.
        return CrowdUtils.findGroup(groupName, getServer());
    }

    @Override
    protected Optional<User> updateOrImportUser(String userName, NamedServer<CrowdServerDescription> server,
            UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException {
        // Uses the server passed in as an argument rather than getServer(), and forwards the user
        // index and the message broker.
        return CrowdUtils.updateOrImportUser(userName, server, userIndex, messageBroker);
    }

    @Override
    protected ListMap<NamedServer<CrowdServerDescription>, String> getUsersInGroup(UserGroup group,
            ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, InternalServiceException {
        ListMap<NamedServer<CrowdServerDescription>, String> users = new ListMap<>();
        // Asks Crowd for the members of the group. For example, a group holding user1 and user2
        // yields the list [user1, user2].
        List<String> crowdUsers = CrowdUtils.getUsersInGroup(getServer().getDescription(), group);
        // All names go under getServer(), which is the only key this map ever holds.
        users.addAll(getServer(), crowdUsers);
        return users;
    }
}
