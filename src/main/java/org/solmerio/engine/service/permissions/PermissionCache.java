package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.service.shared.data.User;

/** An in memory cache for {@link UserPermissions}. */
public class PermissionCache implements IMessageListener {

    /** The name for the channel used to exchange messages about a cache reset. */
    private static final String CHANNEL_NAME = PermissionCache.class.getSimpleName();

    /** The permissions for all registered users. */
    private final Map<String, UserPermissions> userPermissionsByUsername = new HashMap<>();

    /** The message broker which is used to send messages to other instances. */
    private final IMessageBroker messageBroker;

    /* package */ PermissionCache(IMessageBroker messageBroker) {
        // The listener is registered in the constructor, so the cache starts receiving resets as
        // soon as it exists.
        this.messageBroker = messageBroker;
        this.messageBroker.registerListener(CHANNEL_NAME, this);
    }

    /**
     * Returns the permissions for <code>user</code>. <code>null</code> is
     * returned if no cached permissions for the user exist.
     */
    /* package */ synchronized UserPermissions getUserPermissions(User user) {
        // The key is the username, so two User objects with the same name share one entry.
        return userPermissionsByUsername.get(user.getUsername());
    }

    /**
     * Stores <code>featureAccessInfo</code> for <code>user</code>.
     */
    /* package */ synchronized void setUserPermissions(User user, UserPermissions featureAccessInfo) {
        userPermissionsByUsername.put(user.getUsername(), featureAccessInfo);
    }

    /**
     * Sends a message to all instances to invalidate the cache.
     */
    /* package */ synchronized void invalidateCache(String reasonMessage) {
        // Other instances are told first and then the local entries are cleared, all under the
        // lock.
        messageBroker.sendMessage(CHANNEL_NAME, reasonMessage);
        userPermissionsByUsername.clear();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void receive(String message) {
        // Any message on the channel clears everything; the message text is ignored.
        userPermissionsByUsername.clear();
    }

}
