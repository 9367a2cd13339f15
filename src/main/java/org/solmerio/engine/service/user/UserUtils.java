package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/**
 * Utility methods to deal with {@link User}s.
 */
public class UserUtils {

	/**
	 * If this system property is set to true, a default administrator is created even if there are already users in the index.
	 */
	private static final String FORCE_ADMIN_CREATION_PROPERTY = "com.melnevo.dev.force-create-admin";

	/**
	 * The property is read once when the class loads, so changing it later has no effect.
	 */
	private static final boolean FORCE_ADMIN_CREATION = Boolean.getBoolean(FORCE_ADMIN_CREATION_PROPERTY);

	/**
	 * Name of the default administrator group
	 */
	public static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/**
	 * The default administrator username
	 */
	public static final String ADMIN_USER_NAME = "admin";

	/**
	 * The default administrator password
	 */
	public static final String DEFAULT_ADMIN_USER_PASSWORD = "admin";

	/**
	 * Create the default user (if no users exist yet in {@code storageSystem}'s
	 * {@link UserIndex}).
	 */
	public static void createDefaultUser(SchemaAwareStorageSystem storageSystem,
			IMessageBroker messageBroker) throws StorageException {
		UserIndex userIndex = storageSystem.openGlobalIndex(UserIndex.class, null);
		UserGroupIndex groupIndex = storageSystem.openGlobalIndex(UserGroupIndex.class, null);
		PermissionIndex permissionIndex = storageSystem.openGlobalIndex(PermissionIndex.class, null);

		// Without the property, any existing user, admin or not, prevents creating the default
		// admin.
		if (!userIndex.getAllKeys().isEmpty() && !FORCE_ADMIN_CREATION) {
			return;
		}

		String authenticator = new HashedStoredPasswordAuthenticator().getAuthenticatorIdentifier() + ":"
				+ HashedStoredPasswordAuthenticator.hash(DEFAULT_ADMIN_USER_PASSWORD);
		User user = new User(ADMIN_USER_NAME, "Default", "Administrator", "", authenticator);

		UserGroup adminGroup = groupIndex.getValue(ADMINISTRATOR_GROUP_NAME);
		// An existing administrator group is reused, so its other members and permissions stay.
		if (adminGroup == null) {
			adminGroup = new UserGroup(ADMINISTRATOR_GROUP_NAME);
		}
		adminGroup.addUser(user);
		// Membership is recorded on both sides, user and group, so the two indexes agree.
		user.addGroup(adminGroup);
		// The user is written first; if the user limit is exceeded this throws and the group is
		// not stored.
		userIndex.setUser(user, messageBroker);
		groupIndex.put(adminGroup);

		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/**
	 * Creates a default administrator access token for the admin user.
	 */
	public static void createDefaultAdminToken(SchemaAwareStorageSystem storageSystem) throws StorageException {
		AccessKeyIndex accessKeyIndex = storageSystem.openGlobalIndex(AccessKeyIndex.class, null);
		// The admin key is stored under the admin username as its value.
		accessKeyIndex.setValue(ADMIN_USER_NAME, ADMIN_USER_NAME);
	}

	/**
	 * Updates usergroup, alias list and gravatar hash of the user with the given username.
	 */
	public static void updateUserInIndex(UserIndex userIndex, User user, Optional<String> additionalDetailsField,
                                         IMessageBroker messageBroker) throws StorageException {
		User existingUser = userIndex.getValue(user.getUsername());
		if (existingUser != null) {
			user.setGravatarHash(existingUser.getGravatarHash());

			// Groups, aliases and gravatar settings are kept from the stored user, so the passed
			// values for these are overwritten.
			user.setGroupIds(existingUser.getGroupIds());
			user.setAliases(existingUser.getAliases());
			user.setUsesGravatar(existingUser.usesGravatar());

			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			// The named field is dropped from the old details so that the new user's value is used
			// or it is removed.
			additionalDetailsField.ifPresent(details::remove);
			// Old details overwrite entries of the same key in the new map.
			user.getAdditionalDetailsMap().putAll(details);
		}
		userIndex.setUser(user, messageBroker);
	}

	/**
	 * Deletes the user.
	 */
	public static void deleteUser(User invalidUser, UserIndex userIndex,
			UserGroupIndex userGroupIndex, SessionIndex sessionIndex,
			AccessKeyIndex accessKeyIndex, IMessageBroker messageBroker) throws StorageException {
		// Groups are updated first, while the user still exists, so group references are not left
		// pointing at a missing user.
		UserGroupUtils.removeFromAllGroups(invalidUser, userGroupIndex);
		sessionIndex.removeTokensForUser(invalidUser.getUsername());
		accessKeyIndex.removeValue(invalidUser.getUsername());
		userIndex.removeUser(invalidUser.getUsername(), messageBroker);
	}

}
