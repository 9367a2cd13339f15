package com.melnevo.core.authenticate.crowd;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.service.client.CrowdClient;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Util class for accessing Crowd. */
public class CrowdUtils {

	/** User details field where the external ID of the user from the Crowd server is stored. */
	private static final String CROWD_USER_EXTERNAL_ID = "crowd.user.external-id.field";

	/**
	 * Queries the Crowd web service, whether a connection can be established with the given login data.
	 *
	 * @return a String for an error or null
	 */
	public static String testConnection(CrowdServerDescription serverDescription) {
		// Only connection and authentication failures become messages; any other runtime error
		// from the client propagates to the caller.
		try {
			createClient(serverDescription).testConnection();
		} catch (OperationFailedException e) {
			return "Cannot connect to Crowd server: " + e.getMessage();
		} catch (InvalidAuthenticationException | ApplicationPermissionException e) {
			return "Authentication at Crowd server failed: " + e.getMessage();
		}
		// Null signals success, so callers must treat a non-null result as the error text.
		return null;
	}

	/**
	 * Check whether the given user can authenticate at a Crowd instance. If the user cannot be found or his credential
	 * are not correct, a {@link AuthenticationToolServiceException} will be thrown.
	 *
	 * @param user the authenticated user
	 * @param password the given user password. Needed to validate his credentials.
	 */
	public static void authenticateUser(User user, String password, CrowdServerDescription serverDescription)
			throws AuthenticationToolServiceException {
		// A new client is built per call, so changed server settings take effect on the next
		// request.
		CrowdClient client = createClient(serverDescription);
		try {
			client.authenticateUser(user.getUsername(), password);
		} catch (UserNotFoundException | InactiveAccountException | ExpiredCredentialException
				| ApplicationPermissionException | InvalidAuthenticationException | OperationFailedException e) {
			// All Crowd failure kinds, including unreachable server, collapse into one exception,
			// so callers cannot tell a wrong password from an outage.
			throw new AuthenticationToolServiceException("Authentication failed!", e);
		}
	}

	/** Imports or updates user of the server specified in the options */
	public static Optional<User> updateOrImportUser(String userName, NamedServer<CrowdServerDescription> server,
			UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		Optional<User> user = findUser(userName, server);
		// Only users found on Crowd touch the index; an unknown name leaves the index unchanged.
		if (user.isPresent()) {
			UserUtils.updateUserInIndex(userIndex, user.get(), Optional.empty(), messageBroker);
		}
		return user;
	}

	/**
	 * Searches for a user on the given Crowd instance.
	 *
	 * @return an {@link Optional} with the found user or empty if no user with the given username could be found.
	 * @throws AuthenticationToolServiceException if fetching the user from the Crowd instance failed
	 */
	private static Optional<User> findUser(String username, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		try {
			com.atlassian.crowd.model.user.User crowdUser = client.getUser(username);
			// The authenticator combines the Crowd identifier with the server name, so users from
			// two Crowd servers stay distinct.
			String authenticator = AuthenticationToolUtils.buildAuthenticator(CrowdAuthenticator.IDENTIFIER,
					server.getName());
			User user = new User(crowdUser.getName(), crowdUser.getFirstName(), crowdUser.getLastName(),
					crowdUser.getEmailAddress(), authenticator);
			Map<String, String> details = user.getAdditionalDetailsMap();
			// The Crowd external ID is kept in the additional details under its own key.
			details.put(CROWD_USER_EXTERNAL_ID, crowdUser.getExternalId());
			return Optional.ofNullable(user);
		} catch (UserNotFoundException e) {
			return Optional.empty();
		} catch (OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException e) {
			throw new AuthenticationToolServiceException("Fetching user failed!", e);
		}
	}

	/**
	 * Searches for a group on the given Crowd instance and returns it if existing.
	 *
	 * @throws AuthenticationToolServiceException if the group was not found or fetching it failed
	 */
	public static UserGroup findGroup(String groupName, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolServiceException {
		try {
			Group crowdGroup = createClient(server.getDescription()).getGroup(groupName);
			// The requested name is kept as the local group name and the name reported by Crowd is
			// stored as the remote name.
			UserGroup group = new UserGroup(groupName, EAuthenticationTool.CROWD, crowdGroup.getName(),
					server.getName());
			return group;
		} catch (GroupNotFoundException e) {
			throw new AuthenticationToolServiceException("Group '" + groupName + "' was not found!", e);
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		}
	}

	/**
	 * Returns an unsorted list users in a given Crowd group.
	 *
	 * @throws InternalServiceException if this method is called with a group that does not exists
	 * @throws AuthenticationToolServiceException if fetching the users from the Crowd instance failed
	 */
	public static List<String> getUsersInGroup(CrowdServerDescription serverDescription, UserGroup group)
			throws AuthenticationToolServiceException, InternalServiceException {
		String groupName = group.getName();
		try {
			List<com.atlassian.crowd.model.user.User> crowdUsers = createClient(serverDescription)
					.getUsersOfGroup(groupName, 0, Integer.MAX_VALUE);
			return CollectionUtils.map(crowdUsers, user -> user.getName());
		} catch (GroupNotFoundException e) {
			// A missing group is treated as an internal error, since callers are expected to pass
			// only known groups.
			throw new InternalServiceException("Group '" + groupName + "' was not found!", e);
		} catch (ApplicationPermissionException | InvalidAuthenticationException | OperationFailedException e) {
			throw new AuthenticationToolServiceException("Fetching users from group '" + groupName + "' failed!", e);
		}
	}

	/**
	 * Checks if a group with the given name exists on the given server.
	 *
	 * @throws AuthenticationToolServiceException if fetching the group from the Crowd instance failed
	 */
	public static boolean groupExists(CrowdServerDescription serverDescription, String groupName)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(serverDescription);
		try {
			client.getGroup(groupName);
			return true;
		} catch (GroupNotFoundException e) {
			return false;
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		}
	}

	/**
	 * Returns a list of names of users with the given prefix.
	 *
	 * @param limit No more than those names will be returned.
	 * @throws AuthenticationToolServiceException if the search fails
	 */
	public static List<String> listUserNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix,
			int limit) throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		// Restricts the search to user names beginning with the prefix.
		SearchRestriction filter = new TermRestriction(NAME_PROPERTY, MatchMode.STARTS_WITH, prefix);
		try {
			return client.searchUserNames(filter, 0, limit);
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching user suggestions failed!", e);
		}
	}

	/**
	 * Returns a list of names of groups with the given prefix.
	 *
	 * @param limit No more than those names will be returned.
	 * @throws AuthenticationToolServiceException if the search fails
	 */
	public static List<String> listGroupNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix,
			int limit) throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		// Same name-prefix restriction as for users, applied to groups.
		SearchRestriction filter = new TermRestriction(NAME_PROPERTY, MatchMode.STARTS_WITH, prefix);
		try {
			// Only group names are returned; the rest of each Crowd group is dropped.
			return CollectionUtils.map(client.searchGroups(filter, 0, limit), group -> group.getName());
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching group suggestions failed!", e);
		}
	}

	/** Creates a Crowd client for the given server specified in the options. */
	private static CrowdClient createClient(CrowdServerDescription serverDescription) {
		// The application name and password authenticate this application against Crowd, not the
		// end user.
		return new RestCrowdClientFactory().newInstance(serverDescription.url, serverDescription.applicationName,
				serverDescription.applicationPassword);
	}

	/**
	 * Search property for the entity name, used by both prefix searches.
	 */
	private static final Property<String> NAME_PROPERTY = new PropertyImpl<>("name", String.class);
}
