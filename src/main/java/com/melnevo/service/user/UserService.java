package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to access all information about Melnevo users.
 */
@Path("api/users")
public class UserService extends ApiBase implements UserServiceApi {

	/**
	 * Returns all users visible to the current user, with their authentication details
	 * sanitized.
	 */
	@Override
	public List<User> getAllUsers() throws StorageException {
		// The visible users are changed in place by sanitizeUser, so the list returned carries
		// sanitized authenticators.
		List<User> users = getPermissions().getVisibleUsers(getIndex());

		for (User user : users) {
			sanitizeUser(user);
		}

		return users;
	}

	@Override
	public User getUser(String userName) throws StorageException {
		User user = getIndex().getValue(userName);
		// A missing user gives null, which sanitizeUser passes through unchanged.
		return sanitizeUser(user);
	}

	@Override
	public String deleteUsers(List<String> userNames) throws ServiceException, StorageException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
		UserGroup adminGroup = userGroupIndex.getValue("Administrators");
		// The request is refused if removing the given names would leave the Administrators group
		// empty. Example: admins {a, b}, names [a, b] leaves nothing and throws; names [a] leaves
		// {b} and goes on. Names skipped later, such as the caller's own, still count here.
		if (CollectionUtils.subtract(adminGroup.getUserNames(), userNames).isEmpty()) {
			throw new BadRequestException("Can't delete all users of group Administrators.");
		}

		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);

		UserIndex userIndex = getIndex();
		StringBuilder userDeletionStatus = new StringBuilder();
		for (String userName : userNames) {
			// The caller can never delete their own account; the name is reported and skipped, and
			// the other names are still processed.
			if (getUser().getUsername().equals(userName)) {
				userDeletionStatus.append(userName + ": May not delete own user! \n");
				continue;
			}
			User user = userIndex.getValue(userName);
			if (user == null) {
				userDeletionStatus.append(userName + ": User does not exist!\n");
				continue;
			}

			// These indexes are opened again for each user before the deletion, which also removes
			// the user's groups, sessions and access keys.
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
			AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);

			UserUtils.deleteUser(user, userIndex, groupIndex, sessionIndex, accessKeyIndex,
					getServiceInfo().getMessageBroker());
		}

		if (userDeletionStatus.length() > 0) {
			// A non-empty result means at least one name was skipped; the callers treat an empty
			// string as full success.
			return "User deletion operation is ignored for following users:\n" + userDeletionStatus.toString();
		}

		return "";
	}

	@Override
	public void putUser(String userName, UserData userData) throws StorageException, ServiceException {
		// The path and body names are compared ignoring case, because createNewUser lower-cases
		// the stored username anyway.
		if (!userName.equalsIgnoreCase(userData.userName)) {
			throw new BadRequestException("Username given in path and entity must match!");
		}

		User newUser = createNewUser(userData);

		// Existence is looked up with the lower-cased name, under which the user is always stored.
		User existingUser = getIndex().getValue(newUser.getUsername());
		if (existingUser == null) {
			// Creating a user needs the global CREATE_USERS permission and EDIT on every requested
			// group; only new users are checked for a valid name and a non-null authenticator.
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
			checkGroupEditPermissions(userData.groupIds);
			checkNewUserIsValid(newUser);
		} else {
			// Editing yourself skips the user-edit check; editing someone else requires
			// checkUserEdit.
			if (!getUser().getUsername().equals(userData.userName)) {
				getPermissions().checkUserEdit(getUser(), existingUser);
			}
			// EDIT permission is needed both for groups being added and for groups being removed;
			// groups that stay unchanged are not checked.
			checkGroupEditPermissions(CollectionUtils.differenceSet(userData.groupIds, existingUser.getGroupIds()));
			checkGroupEditPermissions(CollectionUtils.differenceSet(existingUser.getGroupIds(), userData.groupIds));
			if (getUser().getUsername().equals(newUser.getUsername())
					&& existingUser.getGroupIds().contains("Administrators")
					&& !newUser.getGroupIds().contains("Administrators")) {
				throw new InternalServerErrorException(
						"Users aren't allowed to remove themselves from the group Administrators.");
			}

			// set the additional details map of the new user to the one of
			// the existing user, because via UserService we don't update
			// this one
			newUser.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
		}

		// The password is applied first, then the gravatar hash, and only then is the user
		// persisted, so the stored record carries both; the hash sent by the client is always
		// overwritten.
		updatePassword(existingUser, newUser, userData);
		updateGravatarHash(newUser);
		getIndex().setUser(newUser, getServiceInfo().getMessageBroker());

		// Group updates run after the user is stored; the self-removal from Administrators is
		// already refused above, before the user record is written.
		updateGroupMembershipsForUser(existingUser, newUser);

		// Only the creator of a new user becomes its owner; edits never change ownership.
		if (existingUser == null) {
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					newUser.getUsername());
		}
	}

	/** Returns the {@link UserIndex}. */
	private UserIndex getIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}

	/** Ensures that the username complies with the rules and an authenticator is set. */
	private static void checkNewUserIsValid(User newUser) throws BadRequestException {
		if (UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(newUser.getUsername()).matches()) {
			throw new BadRequestException("Username contains invalid characters!");
		}

		if (newUser.getAuthenticator() == null) {
			throw new BadRequestException("Field authenticator may not be null!");
		}
	}

	/** Creates the new user from the incoming user data. */
	private static User createNewUser(UserData userData) {
		// The username is stored lower-cased, so names that differ only in case map to the same
		// entry.
		User newUser = new User(userData.userName.toLowerCase(), userData.firstName, userData.lastName,
				userData.emailAddress, userData.authenticator);
		newUser.setAliases(userData.aliases);
		newUser.setGravatarHash(userData.gravatarHash);
		newUser.setUsesGravatar(userData.useGravatar);
		newUser.setGroupIds(userData.groupIds);
		return newUser;
	}

	/**
	 * Checks that the current user is allowed to edit all the given groups.
	 */
	private void checkGroupEditPermissions(Set<String> groupIds) throws UnauthorizedException {
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, groupIds, EBasicPermission.EDIT);
	}

	/**
	 * Sets the authenticator on the given user with the given new password to the given
	 * authenticator.
	 *
	 * @param user
	 *            the user object to modify.
	 * @param authenticator
	 *            the authenticator.
	 * @param newPassword
	 *            the new password.
	 */
	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator, String newPassword) {
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/**
	 * Update the group memberships for a new or modified user. Users may not remove
	 * themselves from the Administrators group.
	 */
	private void updateGroupMembershipsForUser(User existingUser, User newUser) throws StorageException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);

		// For a new user every requested group is added and none removed; for an existing user
		// only the difference is applied.
		Set<String> groupsToAdd = new HashSet<String>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<String>();

		if (existingUser != null) {
			groupsToRemove = new HashSet<String>(existingUser.getGroupIds());
			// Invariant: These sets consist of disjoint elements.
			groupsToRemove.removeAll(groupsToAdd);
			groupsToAdd.removeAll(existingUser.getGroupIds());
		}

		// Only removal of the caller's own account from Administrators is blocked; other users may
		// be removed, subject to the guard in deleteUsers-style checks elsewhere.
		if (getUser().getUsername().equals(newUser.getUsername())
				&& groupsToRemove.contains("Administrators")) {
			throw new InternalServerErrorException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd, groupsToRemove);
	}

	/**
	 * Adds and removes the given user to the groups with ids given by groupsToAdd and
	 * groupsToRemove in the given userGroupIndex. Nonexisting groups are ignored with a
	 * log message.
	 */
	private void applyGroupMembershipUpdateForUser(User user, UserGroupIndex userGroupIndex, Set<String> groupsToAdd,
			Set<String> groupsToRemove) throws StorageException {
		for (String groupId : groupsToAdd) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.addUser(user);
				userGroupIndex.put(group);
			}
		}

		for (String groupId : groupsToRemove) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.removeUser(user);
				userGroupIndex.put(group);
			}
		}

		// The permission cache is cleared only if membership actually changed. Skipped
		// non-existent groups still count as a change.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			PermissionIndex.invalidatePermissionCache(
					"Updating group memberships for user " + user.getUsername() + ".");
		}
	}

	/**
	 * Tries to extract the group with the given group id from the given UserGroupIndex.
	 * If the group doesn't exist, logs an error and returns null.
	 */
	private UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex, User user) throws StorageException {
		UserGroup group = userGroupIndex.getValue(groupId);
		if (group == null) {
			getLogger().error("Ignored non-existent group " + groupId
					+ " during updating group memberships for user " + user);
		}
		return group;
	}

	/**
	 * Computes the gravatar hash from the user's trimmed and lower-cased email address
	 * and updates it.
	 */
	private static void updateGravatarHash(User user) {
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		user.setGravatarHash(hash.toLowerCase());
	}

	/**
	 * Updates the password (or authenticator) of the new user. Switching the
	 * authenticator of an existing user requires access to administrative services and
	 * that both the old and the new authenticator allow switching; otherwise the
	 * existing authenticator is kept.
	 */
	private void updatePassword(User existingUser, User newUser, UserData userData)
			throws BadRequestException, UnauthorizedException {
		String authenticatorName = userData.authenticator;
		// An empty authenticator in the request keeps the existing one; for a new user it stays as
		// given, and checkNewUserIsValid rejects null.
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				newUser.setAuthenticator(existingUser.getAuthenticator());
			}
			return;
		}
		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);
		if (existingUser == null) {
			updateAuthenticator(newUser, userData.newPassword, existingUser, authenticatorName, null, authenticator);
			return;
		}
		// Both the old and the new authenticator must allow switching before a password or
		// authenticator change applies, and switching to another authenticator needs
		// administrative access; otherwise the stored value is kept.
		IUserAuthenticator existingAuthenticator = getUserAuthenticator(existingUser.getAuthenticator());
		if (existingAuthenticator.allowsSwitching() && authenticator.allowsSwitching()) {
			String oldAuthenticatorName = AuthenticationManager.getAuthenticatorName(existingUser.getAuthenticator());
			if (!authenticatorName.equals(oldAuthenticatorName)) {
				getPermissions().checkAccessAdministrativeServices();
			}
			updateAuthenticator(newUser, userData.newPassword, existingUser, authenticatorName, oldAuthenticatorName,
					authenticator);
		} else {
			newUser.setAuthenticator(existingUser.getAuthenticator());
		}
	}

	/**
	 * Updates the authenticator for the new user if a new password is given or the
	 * authenticator changes, in both cases only if the new authenticator allows
	 * switching. Otherwise the authenticator of the existing user is kept.
	 *
	 * @param user
	 *            the new user
	 * @param newPassword
	 *            the new password, may be empty
	 * @param existingUser
	 *            the existing user object, may be null
	 * @param newAuthenticatorString
	 *            the authenticator of the current request.
	 * @param oldAuthenticatorString
	 *            the former one, may be null
	 * @param authenticator
	 *            the new authenticator
	 */
	private static void updateAuthenticator(User user, String newPassword, User existingUser,
			String newAuthenticatorString, String oldAuthenticatorString, IUserAuthenticator authenticator) {
		// A non-empty password has priority: a fresh authenticator value is generated from it. A
		// change of authenticator name alone stores the bare name. If neither applies, a new user
		// keeps the request's authenticator string.
		if (!StringUtils.isEmpty(newPassword) && authenticator.allowsPasswordChanges() && authenticator.allowsSwitching()) {
			// user object has valid name and authenticator string
			setAuthenticatorToUser(user, authenticator, newPassword);
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString) && authenticator.allowsSwitching()) {
			// switch to the new authenticator, as it allows switching
			user.setAuthenticator(newAuthenticatorString);
		} else if (existingUser != null) {
			// no change -> keep authenticator string
			user.setAuthenticator(existingUser.getAuthenticator());
		}
	}

	/**
	 * Returns a {@link IUserAuthenticator} instance created from the given name of an
	 * authenticator.
	 *
	 * @throws BadRequestException
	 *             if there is no authenticator for the given name
	 */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName) throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		// Stored authenticator values may carry data after a colon, so the lookup is retried with
		// the name part extracted by AuthenticationManager.
		if ((authenticator == null) && (authenticatorName.contains(":"))) {
			authenticator = authManager.getAuthenticator(AuthenticationManager.getAuthenticatorName(authenticatorName));
		}
		if (authenticator == null) {
			throw new BadRequestException("Unknown or unsupported authenticator: " + authenticatorName);
		}
		return authenticator;
	}

	/**
	 * Sanitizes the given user. This ensures that we don't leak auth data.
	 */
	private static User sanitizeUser(User user) {
		if (user == null) {
			return null;
		}
		preventAuthLeakage(user);
		return user;
	}

	/**
	 * Removes all authentication-related details from the given user such that only
	 * harmless details remain.
	 */
	public static void preventAuthLeakage(User user) {
		// This writes to the given object in place, so it must only be used on copies meant for
		// output and never on a user that is stored again afterwards.
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
	}

	/**
	 * Contains the incoming user data represented by Json.
	 */
	@ExportToJavaScript
	public static class UserData {

		private static final String USERNAME_PROPERTY = "username";

		private static final String FIRST_NAME_PROPERTY = "firstName";

		private static final String LAST_NAME_PROPERTY = "lastName";

		private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";

		private static final String GRAVATAR_HASH_PROPERTY = "gravatarHash";

		private static final String USE_GRAVATAR_PROPERTY = "useGravatar";

		private static final String ALIASES_PROPERTY = "aliases";

		private static final String AUTHENTICATOR_PROPERTY = "authenticator";

		private static final String GROUP_IDS_PROPERTY = "groupIds";

		private static final String NEW_PASSWORD_PROPERTY = "newPassword";

		/**
		 * This is the only public field, because LegacyUserService reads it to build the path
		 * name.
		 */
		@JsonProperty(USERNAME_PROPERTY)
		public final String userName;

		@JsonProperty(FIRST_NAME_PROPERTY)
		private final String firstName;

		@JsonProperty(LAST_NAME_PROPERTY)
		private final String lastName;

		@JsonProperty(EMAIL_ADDRESS_PROPERTY)
		private final String emailAddress;

		/**
		 * Whatever gravatarHash the client sends is copied into the user but then replaced by the
		 * hash of the email address in putUser.
		 */
		@JsonProperty(GRAVATAR_HASH_PROPERTY)
		@Nullable
		private final String gravatarHash;

		@JsonProperty(USE_GRAVATAR_PROPERTY)
		private final boolean useGravatar;

		@JsonProperty(ALIASES_PROPERTY)
		private final List<String> aliases;

		@JsonProperty(AUTHENTICATOR_PROPERTY)
		@Nullable
		private final String authenticator;

		@JsonProperty(GROUP_IDS_PROPERTY)
		private final Set<String> groupIds;

		@JsonProperty(NEW_PASSWORD_PROPERTY)
		@Nullable
		private final String newPassword;

		@JsonCreator
		public UserData(@JsonProperty(USERNAME_PROPERTY) String userName,
				@JsonProperty(FIRST_NAME_PROPERTY) String firstName,
				@JsonProperty(LAST_NAME_PROPERTY) String lastName,
				@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
				@JsonProperty(GRAVATAR_HASH_PROPERTY) String gravatarHash,
				@JsonProperty(USE_GRAVATAR_PROPERTY) boolean useGravatar,
				@JsonProperty(ALIASES_PROPERTY) List<String> aliases,
				@JsonProperty(AUTHENTICATOR_PROPERTY) String authenticator,
				@JsonProperty(GROUP_IDS_PROPERTY) Set<String> groupIds,
				@JsonProperty(NEW_PASSWORD_PROPERTY) String newPassword) {
			this.userName = userName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.emailAddress = emailAddress;
			this.gravatarHash = gravatarHash;
			this.useGravatar = useGravatar;
			this.aliases = aliases;
			this.authenticator = authenticator;
			this.groupIds = groupIds;
			this.newPassword = newPassword;
		}
	}
}
