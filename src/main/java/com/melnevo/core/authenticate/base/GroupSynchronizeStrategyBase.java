package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy for synchronizing the users and groups in the database with the ones on an external
 * authentication tool.
 *
 * This strategy only synchronizes groups which originate from the same server.
 */
public abstract class GroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase> extends
        AuthenticationToolServiceStrategyBase<ServerDescription> {

    /** Query parameter to pass which group to update. */
    public static final String GROUP_PARAMETER_NAME = "group";

    /** Magic constant to synchronize all groups. */
    public static final String ALL_GROUPS = "#ALL_GROUPS#";

    /** The lazily created import strategy used to import the group members. */
    private Supplier<GroupImportStrategyBase<ServerDescription>> groupImportStrategy = () -> {
        // The strategy is created on first use, and then the supplier replaces itself so later
        // calls reuse the same instance. This is not synchronized, so two threads calling it at
        // once may each create one.
        GroupImportStrategyBase<ServerDescription> strategy = createGroupImportStrategy(getServer(), getLogger());
        groupImportStrategy = () -> strategy;
        return strategy;
    };

    /** Constructor. */
    public GroupSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /** {@inheritDoc} */
    @Override
    public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
                          UserIndex userIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException {
        // A missing group parameter or the ALL_GROUPS constant means all groups of this server.
        String groupName = query.getStringParameter(GROUP_PARAMETER_NAME);
        if (groupName != null && !ALL_GROUPS.equals(groupName)) {
            String synchronizedGroup = singleGroupSynchronize(optionIndex, groupIndex, userIndex, groupName,
                    messageBroker);
            // A single group is still returned as a list, so both branches give the caller the
            // same result shape.
            return Arrays.asList(synchronizedGroup);
        } else {
            return synchronizeAllGroups(optionIndex, groupIndex, userIndex, messageBroker);
        }
    }

    /** Synchronizes one single group. */
    private String singleGroupSynchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
                                          String groupName, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
            ServiceException, StorageException {
        UserGroup group = groupIndex.getValue(groupName);
        if (group == null) {
            // Only groups already stored can be synchronized; new groups must be imported first.
            throw new BadRequestException("Group " + groupName + " not found!");
        }
        synchronizeGroup(optionIndex, groupIndex, userIndex, group, messageBroker);
        return group.getName();
    }

    /** Synchronizes all groups. */
    public List<String> synchronizeAllGroups(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
                                             UserIndex userIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
            BadRequestException, StorageException {
        List<String> synchronizedGroups = new ArrayList<>();
        // Only groups that came from this tool type and this server name are touched.
        List<UserGroup> groups = getGroupsForServer(groupIndex);
        for (UserGroup group : groups) {
            try {
                synchronizeGroup(optionIndex, groupIndex, userIndex, group, messageBroker);
                synchronizedGroups.add(group.getName());
            } catch (InternalServiceException e) {
                getLogger().warn("Synchronizing group '" + group.getName() + "' failed.", e);
            }
        }
        return synchronizedGroups;
    }

    /** Returns all groups from this server. */
    private List<UserGroup> getGroupsForServer(UserGroupIndex groupIndex) throws StorageException {
        return CollectionUtils.filter(groupIndex.getAllEntries().extractSecondList(),
                group -> group.originatesFrom(getServer().getDescription().getAuthenticationTool(),
                        getServer().getName()));
    }

    /** Synchronize group members and check whether the group still exists. */
    protected void synchronizeGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
                                    UserGroup group, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
            InternalServiceException, BadRequestException, StorageException {
        // A group removed on the remote server loses all its users but stays stored, and it is not
        // imported again.
        if (handleRemovedGroup(optionIndex, userIndex, group, messageBroker)) {
            return;
        }
        // clear all old users in the group, so that
        // added and removed users will now be correctly handled
        group.setUserNames(Collections.emptySet());
        groupImportStrategy.get().importGroup(group, userIndex, groupIndex, optionIndex, messageBroker);
    }

    /**
     * Returns whether the group has been removed on the remote server. If so, removes all users from the group.
     */
    protected boolean handleRemovedGroup(ServerOptionIndex optionIndex, UserIndex userIndex, UserGroup group,
                                         IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
        if (!groupExists(optionIndex, group)) {
            UserGroupUtils.removeAllUsersFromGroup(group, userIndex, messageBroker);
            return true;
        }
        return false;
    }

    /** Returns whether the given group still exists. */
    protected abstract boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
            throws AuthenticationToolServiceException, StorageException;

    /** Create the correct group import strategy for this server. */
    protected abstract GroupImportStrategyBase<ServerDescription> createGroupImportStrategy(
            NamedServer<ServerDescription> server, ILogger logger);
}
