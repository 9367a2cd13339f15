// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.service.client;

import java.util.List;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;

/** Client of a Crowd server. */
public interface CrowdClient {

	/** Checks that the server can be reached with the application's credentials. */
	void testConnection() throws OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException;

	/** Authenticates the user with the given password. */
	User authenticateUser(String username, String password) throws UserNotFoundException, InactiveAccountException,
			ExpiredCredentialException, ApplicationPermissionException, InvalidAuthenticationException,
			OperationFailedException;

	/** Returns the user with the given name. */
	User getUser(String name) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException;

	/** Returns the group with the given name. */
	Group getGroup(String name) throws GroupNotFoundException, OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException;

	/** Returns the direct members of the group. */
	List<User> getUsersOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException,
			ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException;

	/** Returns the names of the users matching the restriction. */
	List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	/** Returns the groups matching the restriction. */
	List<Group> searchGroups(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;
}
