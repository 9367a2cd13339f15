package org.solmerio.engine.service.authentication;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Interface that classes that want to participate in User authentication need to
 * implement.
 */
public interface IUserAuthenticator {

	/** The separator separating different authenticator identifiers. */
	String SEPARATOR = ":";

	/** Returns the long name of the authentication identifier. */
	String getAuthenticatorIdentifier();

	/**
	 * Authenticates the given user with an authenticator that might have a
	 * context.
	 * 
	 * @param user
	 *            The user to be authenticated.
	 * @param password
	 *            The given password.
	 * @param authentication
	 *            The authentication parameters.
	 * @return true if the given user and password combination is valid.
	 */
	boolean authenticate(User user, String password,
			String authentication, ServerOptionIndex optionIndex)
			throws StorageException;

	/**
	 * Allows and forbids password changes. If false is returned it is ensured
	 * that the password cannot be changed otherwise false is returned. This
	 * method only needs to consider password changes by the user itself.
	 */
	boolean allowsPasswordChanges();

	/**
	 * Return whether the same user should be able to switch from using this
	 * authenticator to another.
	 */
	boolean allowsSwitching();

	/**
	 * Creates a new authenticator given a new password.
	 * 
	 * @param newPassword
	 *            The given new password.
	 * 
	 * @return New authenticator.
	 */
	String generateNewAuthenticator(String newPassword);

	/**
	 * Returns a list of all authenticator names. The names need not be sorted.
	 */
	List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException;

	/**
	 * Returns names for display. If a name has a prefix or further identifier
	 * that should not be displayed, it is stripped.
	 */
	String getDisplayName(String authenticator);

	/**
	 * Returns if this authenticator type allows logins. Authenticators for
	 * internal use (e.g. technical users like robots) cannot be used by users
	 * to log in.
	 */
	boolean allowsLogin();

	/**
	 * Returns a sanitized version of the authenticator parameters to avoid
	 * sending sensible data to other users (e.g. password hashes).
	 */
	String sanitizeAuthenticator(String authenticationParameters);

}
