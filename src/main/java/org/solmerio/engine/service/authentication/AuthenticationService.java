package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving authenticator information and changing a users
 * password.
 * <p>
 * Note: if the user name-password-combo is wrong, the password reply will be
 * failure, even if no such user exists!
 * 
 */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving authenticator information and changing a users password.")
@ASolmeRioServiceMethodDocs({
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, Boolean>", description = "Returns a map: { mapping: { "
                + "AUTHENTICATORNAME: true/false, .. }, active: * AUTHENTICATORNAME } for the current user or all available ones if the parameter all is used."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "String 'success' or 'failure'", description = "Used to change a users password. Requires an object "
                + "of the form { username: <USERNAME>, newPassword: <NEWPASSWORD>, oldPassword: <OLDPASSWORD>} to be passed via JSON") })
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AuthenticationService.ALL_PARAMETER, description = "If this is true, the authenticator map for all users is returned.")
public class AuthenticationService extends SolmeRioServiceBase {

	/** name of the optional all parameter for the get method */
	public static final String ALL_PARAMETER = "all";

	/** Instance of the authentication manager */
	private AuthenticationManager authManager = AuthenticationManager
			.getInstance();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Both GET and PUT need the user index, so it is opened before dispatching on the method.
		UserIndex index = openIndexGlobal("users",
				UserIndex.class, null);
		ServerOptionIndex optionIndex = IndexUtils
				.openServerOptionIndex(getGlobalStorageSystem());
		// Only GET and PUT are served; any other method is rejected before anything is read or
		// written.
		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index, optionIndex);
		case PUT:
			return processPutRequest(query, index, optionIndex);
		default:
			throw new MethodNotSupportedException(query);

		}
	}

	/**
	 * Processes the get method. Either returns a boolean if a user can change
	 * his password or a map of authenticators and active denoting if a user can
	 * change their password for the authenticator depending on the all parameter
	 */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index,
			ServerOptionIndex optionIndex) throws StorageException,
			ServiceException {
		// The request target is taken as the user name to look up.
		String userName = query.getTarget();
		User user = index.getValue(userName);

		// The "all" listing is for administrators only. The user may be null here, and the map
		// builder then falls back to the hashed-stored authenticator as active.
		if (query.getBooleanParameter(ALL_PARAMETER)) {
			getPermissions().checkAdminUsers();
			AuthenticatorMappingReply reply = createAuthentictorDisplayMap(
					optionIndex, user);

			return serializeObjectToHttp(reply, query);
		}

		// Outside the admin listing, callers may only query their own account. An unknown name and
		// someone else's name give the same error.
		if (user == null || !userName.equals(getUser().getUsername())) {
			throw new InternalServiceException("Illegal Parameters/Access Denied!");
		}

		String authName = AuthenticationManager.getAuthenticatorName(user
				.getAuthenticator());

		// The reply here is a single boolean, not the mapping object returned for "all".
		return serializeObjectToHttp(authManager.getAuthenticator(authName).canChangePassword(), query);
	}

	/**
	 * Creates a map of all available authenticators and if a user can change
	 * their password with them. Also finds the authenticator with which the user
	 * is authenticated
	 */
	private AuthenticatorMappingReply createAuthentictorDisplayMap(
			ServerOptionIndex optionIndex, User user) throws StorageException {
		AuthenticatorMappingReply reply = new AuthenticatorMappingReply();
		// Map keys are the full authenticator strings. The name used to look up the implementation
		// is derived from each one.
		for (String authenticatorString : authManager
				.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager
					.getAuthenticatorName(authenticatorString);
			boolean canChangePassword = authManager
					.getAuthenticator(authenticatorName).canChangePassword();
			reply.mapping.put(authenticatorString, canChangePassword);
		}

		// Without a stored user there is no authenticator string, so the hashed-stored name is
		// reported as active.
		if (user == null) {
			reply.active = HashedStoredPasswordAuthenticator.AUTHENTICATOR_NAME;
		} else {
			String authenticator = user.getAuthenticator();
			String authenticatorName = AuthenticationManager
					.getAuthenticatorName(authenticator);
			// The display name is built from the user's full stored string, so one implementation
			// can show different names.
			reply.active = authManager.getAuthenticator(authenticatorName).getDisplayName(authenticator);
		}

		return reply;
	}

	/**
	 * Used for parsing the input for the put request
	 */
	private static class PasswordChangeRequest {
		/** username, may be anything but is obviously got to be valid at the end */
		public String username;

		/** old password */
		public String oldPassword;

		/** password to set */
		public String newPassword;
	}

	/**
	 * Processes the put method. Returns success if everything went ok.
	 */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index,
			ServerOptionIndex optionIndex) throws ServiceException,
			StorageException {

		PasswordChangeRequest changeRequest = null;
		User user = null;
		try {
			// Parsing and authentication share one try block. Any SolmeRioException from either
			// becomes an internal service error.
			changeRequest = JsonUtils.deserializeFromJSON(query.getContent(), PasswordChangeRequest.class);
			user = authManager.authenticate(changeRequest.username,
					changeRequest.oldPassword, index, optionIndex);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}

		// User name-password combo is wrong
		if (user == null) {
			// Unknown user and wrong old password both end here with the same FAILURE reply.
			return FAILURE;
		}

		// This check runs only after authentication, so a wrong old password yields FAILURE rather
		// than this error.
		if (StringUtils.isEmpty(changeRequest.newPassword)) {
			throw new InternalServiceException("Cannot set empty password!");
		}

		// Permission is checked against the authenticated target user, which need not be the
		// caller.
		getPermissions().checkUserEdit(getUser(), user);

		// retrieve writeable user
		user = index.getValue(user.getUsername());

		String authenticatorName = AuthenticationManager
				.getAuthenticatorName(user.getAuthenticator());
		IUserAuthenticator authenticator = authManager
				.getAuthenticator(authenticatorName);

		// Authenticators that cannot change passwords return FAILURE and leave the stored user
		// unchanged.
		if (authenticator.canChangePassword()) {
			// change password and authentication entry
			user.setAuthenticator(authenticator.generateNewAuthenticator(changeRequest.newPassword));

			// The new authenticator string is persisted before the cache is touched.
			index.setValue(user);

			// This is called with the request's old password, the credentials that were just
			// authenticated, not the new one.
			authManager.invalidateCache(changeRequest.username,
					changeRequest.oldPassword);

			return SUCCESS;
		}

		return FAILURE;
	}

	/**
	 * Used to return a user's authenticators and whether they can change their
	 * password with them and which one they are currently authenticated with.
	 */
	private static class AuthenticatorMappingReply {
		/** maps identifiers => change passwords? */
		public Map<String, Boolean> mapping = new HashMap<String, Boolean>();

		/** Current identifier */
		public String active = null;
	}
}
