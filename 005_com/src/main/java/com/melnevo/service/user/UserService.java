package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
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
 * Service for retrieving user information.
 */
@ASolmeRioService(id = "users/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<User>|User", description = "Returns the user for the given username "
				+ "or a list of all users, if no username is given. If the "
				+ "username is ':current', the current user is returned. If no "
				+ "user of the given name is found, null is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Creates a new user or overwrites an "
				+ "existing one. The query body must be a serialized user object."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'", description = "Deletes the user given after the slash.") })
@ASolmeRioServiceParameterDoc(name = UserService.USERNAME_PARAMETER_NAME, description = "Username to look up.")
public class UserService extends SolmeRioServiceBase {

	/** Query parameter for the user. */
	public static final String USERNAME_PARAMETER_NAME = "username";

	/**
	 * User target that denotes the current user.
	 */
	protected static final String CURRENT_USER_TARGET = ":current";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		UserIndex index = openGlobalIndex(UserIndex.class, null);

		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index);
		case PUT:
			return processPutRequest(query, index);
		case DELETE:
			return processDeleteRequest(query, index);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Delete user
	 */
	private HttpResult processDeleteRequest(HttpQuery query, UserIndex userIndex)
			throws ServiceException, StorageException {
		// The target is a comma-separated list, and commas can be escaped, so one request may
		// delete several users.
		List<String> userNames = StringUtils.splitWithEscapeCharacter(query.getTarget(), ",");

		UserGroup adminGroup = ((UserGroupIndex) openGlobalIndex(UserGroupIndex.class, null))
				.getValue("Administrators");
		// If every member of Administrators is named in the request, the whole deletion is refused
		// before any permission check or deletion. This also applies when the group has no members
		// at all.
		if (CollectionUtils.subtract(adminGroup.getUserNames(), userNames).isEmpty()) {
			throw new InternalServiceException("Can't delete all users of group Administrators.");
		}

		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames,
				EBasicPermission.DELETE);

		StringBuilder userDeletionStatus = new StringBuilder();
		for (String username : userNames) {
			// The caller's own user is never deleted. It is only reported in the status text, and
			// the other names are still processed.
			if (getUser().getUsername().equals(username)) {
				userDeletionStatus.append(username + ": May not delete own user! \n");
				continue;
			}

			User user = userIndex.getValue(username);
			if (user == null) {
				userDeletionStatus.append(username + ": User does not exist!\n");
				continue;
			}

			UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
			AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);

			UserUtils.deleteUser(user, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
					getServiceInfo().getMessageBroker());
		}
		// Any skipped name turns the response into a plain-text listing instead of the success
		// result. Users that were deleted stay deleted either way.
		return determineUsersOperationStatus(userDeletionStatus, "User deletion operation is ignored for following users");
	}

	/**
	 * Converts the query into a userdata object.
	 * 
	 * @throws BadRequestException
	 *             in case data could not be parsed
	 */
	private static UserData getUserFromRequest(HttpQuery query) throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), UserData.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid user data submitted.", e);
		}
	}

	/** Handles the PUT method. */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index) throws StorageException, ServiceException {
		UserData userData = getUserFromRequest(query);
		User newUser = createNewUser(userData);

		User existingUser = index.getValue(userData.username);

		if (existingUser == null) {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);

			checkGroupEditPermissions(userData.groupIds);
			checkNewUserIsValid(newUser);
		} else {
			// Editing one's own record needs no user-edit permission. Group changes below are
			// still checked.
			if (!getUser().getUsername().equals(userData.username)) {
				getPermissions().checkUserEdit(getUser(), existingUser);
			}

			// Edit permission is required on each group being joined and on each group being left.
			// Groups the user stays in need no permission.
			checkGroupEditPermissions(
					CollectionUtils.differenceSet(userData.groupIds, existingUser.getGroupIds()));
			checkGroupEditPermissions(
					CollectionUtils.differenceSet(existingUser.getGroupIds(), userData.groupIds));

			// UserData has no additional details, so these are carried over from the stored user.
			// Without this, every update would wipe them.
			newUser.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
		}

		// The authenticator must be settled before the user is stored. Otherwise the stored user
		// would keep the raw value sent in the request.
		updatePassword(existingUser, newUser, userData);
		// The gravatar hash is always recomputed from the email address, so any gravatarHash sent
		// by the client is overwritten.
		updateGravatarHash(newUser);

		// The user is stored before the group memberships are updated and before ownership is
		// assigned, because both refer to the stored user by name.
		index.setUser(newUser, getServiceInfo().getMessageBroker());
		updateGroupMembershipsForUser(existingUser, newUser);

		// Ownership is assigned only on creation. Updating an existing user leaves its owner
		// unchanged.
		if (existingUser == null) {
			// if the user is new we create a user entity and set the current
			// user as owner
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					newUser.getUsername());
		}

		return createSuccessResult();
	}

	/**
	 * Check for forbidden (invalid) characters in username and null
	 * authenticator.
	 * 
	 * @param newUser
	 *            user
	 */
	private static void checkNewUserIsValid(User newUser) throws BadRequestException {
		// The username is rejected if the pattern is found anywhere in it.
		if (UserIndex.INVALID_USERNAME_CHARACTERS_PATTERN.matcher(newUser.getUsername()).find()) {
			throw new BadRequestException("Username contains invalid characters!");
		}
		// A null authenticator is rejected for new users only. Existing users may omit it and keep
		// their current one.
		if (newUser.getAuthenticator() == null) {
			throw new BadRequestException("Field authenticator may not be null!");
		}
	}

	/** Create a new user using data given by the user data container. */
	private static User createNewUser(UserData userData) throws BadRequestException {
		User newUser = new User(userData.username, userData.firstName, userData.lastName, userData.emailAddress,
				userData.authenticator);
		newUser.setAliases(userData.aliases);
		newUser.setGravatarHash(userData.gravatarHash);
		newUser.setUsesGravatar(userData.useGravatar);
		newUser.setGroupIds(userData.groupIds);

		return newUser;
	}

	/**
	 * Verifies that the current user has edit permission for the given group
	 * ids.
	 * 
	 * @throws UnauthorizedException
	 *             if the edit permission is missing on any of the groups
	 */
	private void checkGroupEditPermissions(Set<String> groupIds) throws UnauthorizedException {
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, groupIds,
				EBasicPermission.EDIT);
	}

	/**
	 * Returns an {@link HttpResult} which can be of success or a result
	 * listing the users for which the operation was ignored.
	 */
	private static HttpResult determineUsersOperationStatus(StringBuilder userCreationStatus, String prefix) {
		if (userCreationStatus.length() > 0) {
			return new HttpResult(EMimeType.PLAIN, prefix + ":\\n" + userCreationStatus.toString());
		}
		return createSuccessResult();
	}

	/**
	 * Sets a newly generated authenticator for the given password to the user.
	 *
	 * @param user
	 *            the user.
	 * @param authenticator
	 *            the new authenticator.
	 * @param newPassword
	 *            new password for user
	 */
	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator, String newPassword) {
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/**
	 * Updates the group memberships of the user according to its new group
	 * ids.
	 */
	private void updateGroupMembershipsForUser(User existingUser, User newUser)
			throws StorageException, InternalServiceException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);

		// For a new user, every requested group is added and none is removed. For an existing
		// user, only the two differences are applied. Example: old {a,b}, new {b,c} gives add {c}
		// and remove {a}.
		Set<String> groupsToAdd = new HashSet<String>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<String>();
		if (existingUser != null) {
			groupsToRemove = new HashSet<String>(existingUser.getGroupIds());
			groupsToRemove.removeAll(groupsToAdd);
			groupsToAdd.removeAll(existingUser.getGroupIds());
		}

		// Only removing oneself from Administrators is blocked. Removing other users from it is
		// allowed here.
		if (getUser().getUsername().equals(newUser.getUsername()) && groupsToRemove.contains("Administrators")) {
			throw new InternalServiceException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd, groupsToRemove);
	}

	/**
	 * Adds the user to and removes it from the given groups and invalidates the
	 * permission cache if any membership changed.
	 */
	private void applyGroupMembershipUpdateForUser(User user, UserGroupIndex userGroupIndex, Set<String> groupsToAdd,
			Set<String> groupsToRemove) throws StorageException {
		for (String groupId : groupsToAdd) {
			// Unknown group ids are logged and skipped rather than failing the request.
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

		// The cache is invalidated whenever a change was requested, even if some of the groups did
		// not exist.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			PermissionIndex.invalidatePermissionCache(
					"Updating group memberships for user " + user.getUsername() + ".");
		}
	}

	/**
	 * Returns the group with the given id, or null (logging an error) if it
	 * does not exist.
	 */
	private UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex, User user)
			throws StorageException {
		UserGroup group = userGroupIndex.getValue(groupId);
		if (group == null) {
			getLogger().error("Ignored non-existent group " + groupId
					+ " during updating group memberships for user " + user);
		}
		return group;
	}

	/**
	 * Updates the gravatar hash.
	 */
	private static void updateGravatarHash(User user) {
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		// The digest is lower-cased so the stored hash is always in lower case.
		user.setGravatarHash(hash.toLowerCase());
	}

	/**
	 * Updates the user's password.
	 */
	private void updatePassword(User existingUser, User newUser, UserData userData)
			throws BadRequestException, UnauthorizedException {

		String authenticatorName = userData.authenticator;
		// An empty or missing authenticator means no change. An existing user keeps the stored
		// one, and a new user keeps the value from the request.
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				// noop, copy authenticator again
				newUser.setAuthenticator(existingUser.getAuthenticator());
			}
			return;
		}

		// An unknown authenticator name fails with a bad request before anything is stored.
		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);
		if (existingUser == null) {
			updateAuthenticator(newUser, userData.newPassword, null, authenticatorName, null,
					authenticator);
			return;
		} else {
			IUserAuthenticator existingAuthenticator = getUserAuthenticator(
					existingUser.getAuthenticator());

			// handle authenticator change
			if (existingAuthenticator.allowsSwitching() && authenticator.allowsSwitching()) {
				// only admin rights are required to switch the authenticator.
				if (!authenticatorName.equals(AuthenticationManager.getAuthenticatorName(existingUser.getAuthenticator()))) {
					getPermissions().checkAccessAdministrativeServices();
				}

				// The stored value may carry data after a colon. Only the name part is compared
				// with the requested one.
				String oldAuthenticatorName = AuthenticationManager
						.getAuthenticatorName(existingUser.getAuthenticator());
				updateAuthenticator(newUser, userData.newPassword, existingUser, authenticatorName,
						oldAuthenticatorName, authenticator);
				return;
			} else {
				// switching is not allowed, keep the existing authenticator
				newUser.setAuthenticator(existingUser.getAuthenticator());
			}
		}
	}

	/**
	 * Updates the authenticator of the user if allowed.
	 */
	private static void updateAuthenticator(User user, String newPassword, User existingUser,
			String newAuthenticatorString, String oldAuthenticatorString,
			IUserAuthenticator authenticator) {
		// A new password takes precedence over a name change. The authenticator is then
		// regenerated from the password rather than set to the plain name.
		if (!StringUtils.isEmpty(newPassword) && authenticator.allowsPasswordChanges()
				&& authenticator.allowsSwitching()) {
			// a new password only changes the authenticator if the new
			// authenticator allows password changes and switching.
			setAuthenticatorToUser(user, authenticator, newPassword);
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString)
				&& authenticator.allowsSwitching()) {
			// switching is only possible if the new authenticator allows
			// switching
			user.setAuthenticator(newAuthenticatorString);
		} else {
			// For a new user with no password and nothing to switch, the authenticator set from
			// the request is left as it is.
			if (existingUser != null) {
				// copy authenticator from existing user
				user.setAuthenticator(existingUser.getAuthenticator());
			}
		}
	}

	/** Returns an authenticator given by its name. */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName) throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		// A value such as "name:data" is not found under its full text, so it is looked up again
		// by the name before the colon.
		if (authenticator == null && authenticatorName.contains(":")) {
			authenticator = authManager.getAuthenticator(AuthenticationManager.getAuthenticatorName(authenticatorName));
		}
		if (authenticator == null) {
			throw new BadRequestException("Unknown or unsupported authenticator: " + authenticatorName);
		}
		return authenticator;
	}

	/** Handles the GET method. */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index) throws StorageException, ServiceException {
		String userName = query.getTarget();
		// An empty target lists all users the caller may see, not every stored user.
		if (userName.isEmpty()) {
			// return all users
			return serializeObjectToHttp(getUserList(index), query);
		}

		User user;
		// ":current" resolves to the caller, whose view permission has not been checked yet, hence
		// the check below.
		if (userName.equals(CURRENT_USER_TARGET)) {
			user = getUser();
		} else {
			user = index.getValue(userName);
		}

		// An unknown username yields a serialized null instead of an error.
		if (user != null) {
			// check view permission for user result (might be the current user
			// so the
			// permission has not been checked already)
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, user.getUsername(),
					EBasicPermission.VIEW);

			// Sanitizing replaces the authenticator on the returned object, so the password data
			// never reaches the response.
			sanitizeUser(user);
		}

		return serializeObjectToHttp(user, query);
	}

	/** Returns all users visible to the current user, sanitized. */
	private List<User> getUserList(UserIndex index) throws StorageException {
		// Only users visible to the caller are returned, and each one is sanitized before
		// serialization.
		List<User> users = getPermissions().getVisibleUsers(index);
		for (User user : users) {
			sanitizeUser(user);
		}
		return users;
	}

	/**
	 * Removes or masks all fields that are confidential, i.e. the password in
	 * the authenticator.
	 */
	private static void sanitizeUser(User user) {
		// Null is tolerated so callers can pass a failed lookup unchanged.
		if (user == null) {
			return;
		}
		preventAuthLeakage(user);
	}

	/** Removed the password from the user's authenticator. */
	public static void preventAuthLeakage(User user) {
		// only prevent authenticator leakage
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
	}

	/** Complex datatype used by the PUT method. */
	@ExportToJavaScript
	public static class UserData {

		/** Name of user. */
		private static final String USERNAME_PROPERTY = "username";
		/** First name of a user. */
		private static final String FIRST_NAME_PROPERTY = "firstName";
		/** Last name of a user. */
		private static final String LAST_NAME_PROPERTY = "lastName";
		/** Email address of a user. */
		private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";
		/** MD5 gravatar hash of the user. null if the user has no gravatar. */
		private static final String GRAVATAR_HASH_PROPERTY = "gravatarHash";
		/**
		 * True if the user has activated their gravatar, false if they didn't.
		 */
		private static final String USE_GRAVATAR_PROPERTY = "useGravatar";
		/** Alias names for the user. */
		private static final String ALIASES_PROPERTY = "aliases";
		/**
		 * The new authenticator, or null if the authenticator should remain
		 * unchanged.
		 */
		private static final String AUTHENTICATOR_PROPERTY = "authenticator";
		/** The list of ids of groups of which this user is a member. */
		private static final String GROUP_IDS_PROPERTY = "groupIds";
		/**
		 * The new password or null if the password should remain unchanged.
		 */
		private static final String NEW_PASSWORD_PROPERTY = "newPassword";

		/** Name of the user. */
		@JsonProperty(USERNAME_PROPERTY)
		private final String username;
		/** First name of this user. */
		@JsonProperty(FIRST_NAME_PROPERTY)
		private final String firstName;
		/** Last name of this user. */
		@JsonProperty(LAST_NAME_PROPERTY)
		private final String lastName;
		/** Email address of this user. */
		@JsonProperty(EMAIL_ADDRESS_PROPERTY)
		private final String emailAddress;
		/** MD5 gravatar hash of user. null if he has none. */
		@JsonProperty(GRAVATAR_HASH_PROPERTY)
		@Nullable
		private final String gravatarHash;
		/**
		 * True if the user has activated their gravatar, false if they didn't.
		 */
		@JsonProperty(USE_GRAVATAR_PROPERTY)
		private final boolean useGravatar;
		/** Alias names of the user. */
		@JsonProperty(ALIASES_PROPERTY)
		private final List<String> aliases;
		/**
		 * The new authenticator, or null if the authenticator should remain
		 * unchanged.
		 */
		@JsonProperty(AUTHENTICATOR_PROPERTY)
		@Nullable
		private final String authenticator;
		/** The list of ids of groups of which this user is a member. */
		@JsonProperty(GROUP_IDS_PROPERTY)
		private final Set<String> groupIds;
		/**
		 * The new password or null if the password should remain unchanged.
		 */
		@JsonProperty(NEW_PASSWORD_PROPERTY)
		@Nullable
		private final String newPassword;

		/** Ctor */
		@JsonCreator
		public UserData(@JsonProperty(USERNAME_PROPERTY) String username,
				@JsonProperty(FIRST_NAME_PROPERTY) String firstName,
				@JsonProperty(LAST_NAME_PROPERTY) String lastName,
				@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
				@JsonProperty(GRAVATAR_HASH_PROPERTY) String gravatarHash,
				@JsonProperty(USE_GRAVATAR_PROPERTY) boolean useGravatar,
				@JsonProperty(ALIASES_PROPERTY) List<String> aliases,
				@JsonProperty(AUTHENTICATOR_PROPERTY) String authenticator,
				@JsonProperty(GROUP_IDS_PROPERTY) Set<String> groupIds,
				@JsonProperty(NEW_PASSWORD_PROPERTY) String newPassword) {
			// The fields are kept as sent. Null handling is left to the request-processing code in
			// UserService.
			this.username = username;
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
