/*
 * Lists users visible to the caller that have no authenticator or whose username matches the
 * forbidden-character pattern, and can also repair them. process checks administrative access,
 * opens the global user index and uses the fix-invalid parameter to choose between the report and
 * the repair path. Both paths select users through getInvalidUsers and render each one with
 * formatUser into a plain-text result. Repair deletes users with invalid usernames and sets the
 * DenyAll authenticator on the rest.
 */
package com.melnevo.service.user;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

/**
 * This service can be used to find and fix users who have either no
 * authenticator set or an invalid username.
 * <p>
 * Fixing of invalid users delete users with invalid usernames, and all users
 * without an authentication method get the DenyAll-Authenticator set.
 */
@ASolmeRioService(//
		id = "debug-invalid-users", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns a list of invalid users and allows to fix them.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns invalid users and deletes/fixes them iff parameter 'fix-invalid' is set.", returnValue = "inconsistent mappings")
@ASolmeRioServiceParameterDoc(name = "fix-invalid", description = "If set to true the authenticator for users without a valid authentication method will be set to 'DenyAll' and users with invalid characters in their username will be deleted (otherwise, nothing is changed).")
public class DebugInvalidUserService extends SolmeRioServiceBase {

	/** The service name. */
	protected static final String SERVICE_NAME = "debug-invalid-user";

	/** The name of the parameter that triggers fixing the invalid users. */
	protected static final String FIX_INVALID_USERS_PARAMETER = "fix-invalid";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any index is opened, so a caller without administrative access gets neither
		// a listing nor any changes.
		getPermissions().checkAccessAdministrativeServices();

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		// Only a true value takes the repair path; otherwise nothing is written and only the
		// report is returned.
		boolean fixInvalid = query.getBooleanParameter(FIX_INVALID_USERS_PARAMETER);
		if (fixInvalid) {
			return createTextResult(getFixInvalidUsersText(userIndex));
		} else {
			return createTextResult(getInvalidUsersText(userIndex));
		}
	}

	/**
	 * The username test comes first, so a user with both faults is deleted rather than given an
	 * authenticator. Any user who passes it is on this list only because its authenticator is
	 * null.
	 */
	private String getFixInvalidUsersText(UserIndex userIndex) throws StorageException {
		List<User> invalidUsers = getInvalidUsers(userIndex);

		if (invalidUsers.size() == 0) {
			return "No invalid users found. Nothing to do.";
		}

		StringBuilder result = new StringBuilder();
		for (User invalidUser : invalidUsers) {
			if (!hasValidUsername(invalidUser)) {
				deleteUser(invalidUser, userIndex);
				result.append("Deleted user with invalid username: ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			} else {
				fixAuthenticator(invalidUser, userIndex);
				result.append("Fixed authenticator for user ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			}
		}
		return result.toString();
	}

	private void fixAuthenticator(User invalidUser, UserIndex userIndex) throws StorageException {
		// The new authenticator name takes effect only once setUser writes the user back through
		// the index, together with the service's message broker.
		invalidUser.setAuthenticator("DenyAll");
		userIndex.setUser(invalidUser, getServiceInfo().getMessageBroker());
	}

	private void deleteUser(User invalidUser, UserIndex userIndex) throws StorageException {
		// Opens the group, session and access-key indexes on every call and passes them, with the
		// user index, to UserUtils.deleteUser, so each deleted user opens three indexes.
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);

		UserUtils.deleteUser(invalidUser, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
				getServiceInfo().getMessageBroker());
	}

	/**
	 * Report-only path: lists each invalid user with its current authenticator, which is appended
	 * as the text null for users that have none.
	 */
	private String getInvalidUsersText(UserIndex userIndex) throws StorageException {
		List<User> invalidUsers = getInvalidUsers(userIndex);

		if (invalidUsers.size() == 0) {
			return "All good!";
		}

		StringBuilder result = new StringBuilder("Invalid users:\n\n");
		for (User invalidUser : invalidUsers) {
			result.append(formatUser(invalidUser));
			result.append(" authenticator = ");
			result.append(invalidUser.getAuthenticator());
			result.append("\n");
		}
		return result.toString();
	}

	private String formatUser(User invalidUser) {
		// Builds "first last [username]"; for example, Jane, Doe and jdoe give "Jane Doe [jdoe]".
		StringBuilder result = new StringBuilder(invalidUser.getFirstName());
		result.append(" ");
		result.append(invalidUser.getLastName());
		result.append(" [");
		result.append(invalidUser.getUsername());
		result.append("]");
		return result.toString();
	}

	private List<User> getInvalidUsers(UserIndex userIndex) throws StorageException {
		// Only users returned by getVisibleUsers for the caller are examined, so users hidden from
		// the caller are neither reported nor fixed. A user is kept if either check fails.
		return getPermissions().getVisibleUsers(userIndex).stream()
				.filter(user -> !hasAuthenticatorSet(user) || !hasValidUsername(user))
				.collect(Collectors.toList());
	}

	private boolean hasAuthenticatorSet(User user) {
		return user.getAuthenticator() != null;
	}

	private boolean hasValidUsername(User user) {
		// A username counts as invalid only if the whole string matches the forbidden-character
		// pattern, because matches() tests the full input rather than searching within it.
		return !UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches();
	}
}
