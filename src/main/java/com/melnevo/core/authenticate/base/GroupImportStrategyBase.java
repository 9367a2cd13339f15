/*
 * Imports a group found on a remote authentication tool, together with its members, into the local
 * user and group indexes. A request reaches performImport through ImportStrategyBase.process;
 * performImport rejects groups already stored, fetches the group through the subclass's findGroup
 * and hands it to importGroup. GroupSynchronizeStrategyBase also calls importGroup directly for
 * groups that already exist, so importGroup merges with any stored group before saving. Subclasses
 * supply how to find the group, how to list its members per server and how to load a single user.
 * The userServer setting of this strategy's server can redirect user loading to other servers
 * through import delegates.
 */
package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy for importing a group from different authentication tools.
 *
 * It looks up the group's members on the indicated servers, imports or updates
 * them and stores the group in the database.
 */
public abstract class GroupImportStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends ImportStrategyBase<ServerDescription> {

    /** Constructor. */
    public GroupImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /** {@inheritDoc} */
    @Override
    protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
                                   ServerOptionIndex optionIndex, String groupName, IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException {
        // Import is only for new groups; the synchronize strategy re-reads existing groups by
        // calling importGroup directly.
        if (groupIndex.getValue(groupName) != null) {
            throw new InternalServiceException( //
                    "Group '" + groupName + "' already exists. Cannot import existing groups!");
        }

        UserGroup group = findGroup(groupName);
        return importGroup(group, userIndex, groupIndex, optionIndex, messageBroker);
    }

    /** Import a group that was found on a remote authentication tool. */
    public List<String> importGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
                                    ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, InternalServiceException, BadRequestException, StorageException {
        String groupName = group.getName();
        // Members come grouped by the server that holds them, and the delegates are built once
        // here and reused for every server and user.
        ListMap<NamedServer<ServerDescription>, String> serverToUsersMapping = getUsersInGroup(group, optionIndex);
        List<UserImportDelegateBase<?>> importDelegates = getUserImportDelegates(optionIndex);

        List<String> result = new ArrayList<>();
        // The result collects, across all servers, the names of members that were found and
        // linked; members that were not found are left out.
        for (NamedServer<ServerDescription> targetServer : serverToUsersMapping.getKeys()) {
            List<String> users = serverToUsersMapping.getCollection(targetServer);
            result.addAll(importUsersFromServer(targetServer, group, users, importDelegates, userIndex, optionIndex,
                    messageBroker));
        }
        // The stored group is read only after the members are saved and before put replaces it. On
        // a fresh import it is null and the membership update is skipped.
        UserGroup oldGroup = groupIndex.getValue(groupName);
        if (oldGroup != null) {
            UserGroupUtils.updateGroupMembership(oldGroup, group, userIndex, messageBroker);
        }

        groupIndex.put(group);
        return result;
    }

    /** Imports users from a server. */
    private List<String> importUsersFromServer(NamedServer<ServerDescription> targetServer, UserGroup group,
                                               List<String> users, List<UserImportDelegateBase<?>> importDelegates, UserIndex userIndex,
                                               ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
        ArrayList<String> result = new ArrayList<>();
        for (String userName : users) {
            Optional<User> user;
            // Once any delegate server is configured, users are loaded only through the delegates,
            // and targetServer is not used for the lookup.
            if (!importDelegates.isEmpty()) {
                user = getUserFromDelegates(userIndex, optionIndex, importDelegates, userName, messageBroker);
            } else {
                user = updateOrImportUser(userName, targetServer, userIndex, optionIndex, messageBroker);
            }
            // A member listed in the group but not found is logged and skipped, so it is neither
            // linked to the group nor returned.
            if (!user.isPresent()) {
                getLogger().warn("Tried synchronizing group member '" + userName + "' found in group '"
                        + group.getName() + "', but did not find the actual user on the server.");
                continue;
            }
            // Group and user are linked both ways before setUser stores the user with the message
            // broker; importGroup stores the group itself later.
            user.get().addGroup(group);
            group.addUser(user.get());
            userIndex.setUser(user.get(), messageBroker);
            result.add(userName);
        }

        return result;
    }

    /** Update or import the user from the first delegate that finds it. */
    private static Optional<User> getUserFromDelegates(UserIndex userIndex, ServerOptionIndex optionIndex,
                                                       List<UserImportDelegateBase<?>> importDelegates, String userName, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException {
        // Delegates are tried in the order of the userServer setting, and the first one that finds
        // the user wins. With "T:a,U:b", a user known to both servers comes from a.
        for (UserImportDelegateBase<?> delegate : importDelegates) {
            Optional<User> user = delegate.updateOrImportUser(userName, userIndex, optionIndex, messageBroker);
            if (user.isPresent()) {
                return user;
            }
        }
        return Optional.empty();
    }

    /** Get the delegates for importing users. */
    private List<UserImportDelegateBase<?>> getUserImportDelegates(ServerOptionIndex optionIndex)
            throws BadRequestException, StorageException {
        // The delegate servers come from this strategy's own server description, not from the
        // server a member was found on.
        PairList<EAuthenticationTool, String> userDelegateServers = getServer().getDescription()
                .getUserDelegateServers();
        // No delegates gives an empty list, which makes importUsersFromServer use
        // updateOrImportUser on the member's server.
        if (userDelegateServers.isEmpty()) {
            return CollectionUtils.emptyList();
        }

        ArrayList<UserImportDelegateBase<?>> result = new ArrayList<>();
        for (int i = 0; i < userDelegateServers.size(); i++) {
            // Each pair supplies a tool, whose provider builds a delegate for the named server;
            // the result keeps the order of the setting.
            IAuthenticationToolProvider toolProvider = AuthenticationToolUtils
                    .getProvider(userDelegateServers.getFirst(i));
            UserImportDelegateBase<?> delegate = toolProvider.createUserImportDelegate(optionIndex,
                    userDelegateServers.getSecond(i), getLogger());
            result.add(delegate);
        }
        return result;
    }

    /** Find the group on the server. */
    protected abstract UserGroup findGroup(String groupName)
            throws AuthenticationToolServiceException, InternalServiceException;

    /** Update or import the user on the target server. */
    protected abstract Optional<User> updateOrImportUser(String userName, NamedServer<ServerDescription> targetServer,
                                                         UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException;

    /** Get all users in the given group, mapped to the servers where they belong. */
    protected abstract ListMap<NamedServer<ServerDescription>, String> getUsersInGroup(UserGroup group,
                                                                                       ServerOptionIndex optionIndex)
            throws AuthenticationToolServiceException, InternalServiceException, StorageException;

    /** {@inheritDoc} */
    @Override
    protected String getUserOrGroup() {
        // This value is the query parameter that ImportStrategyBase requires and reads as the
        // group name.
        return "group";
    }
}
