/*
 * Reports or repairs users who either have no authenticator or whose username matches the index's
 * invalid-character pattern. process checks administrative access, opens the global user index
 * and, depending on the fix-invalid flag, either describes the invalid users or repairs them. Both
 * paths return plain text and share getInvalidUsers, which only looks at users visible to the
 * caller's permissions. Repair deletes users with a bad username through UserUtils, passing the
 * group, session and access key indexes. It sets the authenticator of the remaining invalid users
 * to DenyAll.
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
 * A debug service to identify invalid users and fix/delete them either fully or
 * under specific circumstances (E.g. retain the user but not allow
 * authentication).
 */
@ASolmeRioService(id = "debug-invalid-users", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns a list of invalid users and allows to fix them.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns invalid users and deletes/fixes them iff parameter 'fix-invalid' is set.", returnValue = "inconsistent mappings")
@ASolmeRioServiceParameterDoc(name = DebugInvalidUserService.FIX_INVALID_USERS_PARAMETER, description = "If set to true the authenticator for users without a valid authentication method will be set to 'DenyAll' and users with invalid characters in their username will be deleted (otherwise, nothing is changed).")
public class DebugInvalidUserService extends SolmeRioServiceBase {

	/** Service name. */
	protected static final String SERVICE_NAME = "debug-invalid-user";

	/** {@value} */
	protected static final String FIX_INVALID_USERS_PARAMETER = "fix-invalid";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAccessAdministrativeServices();
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		// Only a true flag changes stored data; any other value gives the read-only report.
		boolean fixInvalid = query.getBooleanParameter(FIX_INVALID_USERS_PARAMETER);
		if (fixInvalid) {
			return createTextResult(getFixInvalidUsersText(userIndex));
		} else {
			return createTextResult(getInvalidUsersText(userIndex));
		}
	}

	/**
	 * Fix all invalid users:
	 * <ul>
	 * <li>delete users with invalid character in their username.</li>
	 * <li>Set the authenticator of users without a valid authenticator to
	 * "DenyAll".</li>
	 * </ul>
	 *
	 * @return Explanatory text about the fixes performed.
	 */
	private String getFixInvalidUsersText(UserIndex userIndex) throws StorageException {
		List<User> invalidUsers = getInvalidUsers(userIndex);

		// With nothing to repair, no index is written and no extra indexes are opened.
		if (invalidUsers.size() == 0) {
			return "No invalid users found. Nothing to do.";
		}

		StringBuilder result = new StringBuilder();
		for (User invalidUser : invalidUsers) {
			// The username check comes first, so a user who has both a bad username and no
			// authenticator is deleted rather than fixed.
			if (!hasValidUsername(invalidUser)) {
				deleteUser(invalidUser, userIndex);

				result.append("Deleted user with invalid username: ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			} else {
				// A user reaching this branch has a valid username, so it was selected only for
				// lacking an authenticator.
				fixAuthenticator(invalidUser, userIndex);

				result.append("Fixed authenticator for user ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			}
		}

		return result.toString();
	}

	private void fixAuthenticator(User invalidUser, UserIndex userIndex) throws StorageException {
		invalidUser.setAuthenticator("DenyAll");
		// The changed user is written back with setUser, which is also given the message broker.
		userIndex.setUser(invalidUser, getServiceInfo().getMessageBroker());
	}

	private void deleteUser(User invalidUser, UserIndex userIndex) throws StorageException {
		// The group, session and access key indexes are opened again for each deleted user and
		// handed to UserUtils.deleteUser together with the user index.
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		UserUtils.deleteUser(invalidUser, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
				getServiceInfo().getMessageBroker());
	}

	/**
	 * Print existing invalid users with their authenticator.
	 *
	 * @return Explanatory text about the invalid users.
	 */
	private String getInvalidUsersText(UserIndex userIndex) throws StorageException {
		List<User> invalidUsers = getInvalidUsers(userIndex);

		if (invalidUsers.size() == 0) {
			return "All good!";
		}

		// Each entry becomes one line; for a user with no authenticator it reads "First Last
		// [name] authenticator = null", because appending a null String writes "null".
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
		// Builds "First Last [username]". The same format is used in both the report and the
		// repair messages.
		StringBuilder result = new StringBuilder(invalidUser.getFirstName());
		result.append(" ");
		result.append(invalidUser.getLastName());

		result.append(" [");
		result.append(invalidUser.getUsername());
		result.append("]");

		return result.toString();
	}

	/** Returns all invalid users. */
	private List<User> getInvalidUsers(UserIndex userIndex) throws StorageException {
		// Filtering runs only over users the caller may see, so invalid users hidden from the
		// caller are neither reported nor repaired.
		return getPermissions().getVisibleUsers(userIndex).stream()
				.filter(user -> !hasAuthenticatorSet(user) || !hasValidUsername(user)).collect(Collectors.toList());
	}

	/** Checks whether the given user has an authenticator set. */
	private boolean hasAuthenticatorSet(User user) {
		return user.getAuthenticator() != null;
	}

	/** Checks whether the given user has a valid username. */
	private boolean hasValidUsername(User user) {
		// matches requires the pattern to cover the whole username, and a username counts as valid
		// when that full match fails.
		return !UserIndex.INVALID_USERNAME_CHARACTERS_PATTERN.matcher(user.getUsername()).matches();
	}

}
