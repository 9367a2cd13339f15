package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This singleton manages the collection of known authenticators and provides
 * access to them.
 * 
 */
public class AuthenticationManager {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Singleton-like instance */
	private static AuthenticationManager instance;

	/**
	 * Map of all known authenticators. This map is lazily filled based on the
	 * {@link #authenticatorClasses} the first time an authenticator is
	 * required.
	 */
	private final HashMap<String, IUserAuthenticator> authenticators = new HashMap<>();

	/**
	 * Set of known authenticators classes. This is collected by calls to
	 * {@link #registerAuthenticator(Class)} and used to build {@link #authenticators}.
	 */
	private final Set<Class<? extends IUserAuthenticator>> authenticatorClasses = new HashSet<>();

	/** Constructor. We aim at a singleton pattern. */
	/* package */AuthenticationManager() {
		// empty
	}

	/** Return the singleton instance. */
	public static synchronized AuthenticationManager getInstance() {
		// Created lazily. The method is synchronized so concurrent first calls share one instance.
		if (instance == null) {
			instance = new AuthenticationManager();
		}
		return instance;
	}

	/** Destroy the singleton instance */
	public static synchronized void destroyInstance() {
		// The next getInstance builds a fresh manager, so all registered classes are lost and must
		// be registered again.
		instance = null;
	}

	/** Return the name of all known authenticators. */
	public synchronized Set<String> getAuthenticatorNames(
			ServerOptionIndex serverOptionIndex) throws StorageException {
		setupAuthenticators();

		Set<String> authNames = new HashSet<>();
		for (IUserAuthenticator authenticator : authenticators.values()) {
			// Names from all authenticators are merged into a set, so a name offered by several
			// appears once.
			authNames.addAll(authenticator.getAllNames(serverOptionIndex));
		}
		return authNames;

	}

	/**
	 * Parses the {@link IUserAuthenticator} name from the complete
	 * {@link User#getAuthenticator()} resource qualifier.
	 */
	public static String getAuthenticatorName(String authentication) {
		// With limit 2 the split happens only at the first colon: "LDAP:Production:x" gives
		// "LDAP". A string without a colon is returned whole.
		String[] authenticatorParts = authentication.split(":", 2);
		return authenticatorParts[0];

	}

	/**
	 * Return an authenticator with the given {@link IUserAuthenticator#getAuthenticatorIdentifier() key}.
	 * If no authenticator with the given key is known, {@code null} is returned.
	 */
	public synchronized IUserAuthenticator getAuthenticator(String searchedKey) {
		setupAuthenticators();
		if (authenticators.containsKey(searchedKey))
			return authenticators.get(searchedKey);
		return null;
	}

	/**
	 * Explicitly register an authenticator class. This must be called before
	 * the authenticator is used and all calls must be made during server start.
	 * Neither calls after authenticators are used, nor duplicate calls will be
	 * incorporated.
	 */
	public void registerAuthenticator(
			Class<? extends IUserAuthenticator> authenticatorClass) {
		CCSMAssert
				.isFalse(isInitialized(),
						"This method may not be called after using it for authentication.");
		// The set ignores a class that is registered twice.
		authenticatorClasses.add(authenticatorClass);
	}
	
	/** Determine if the authenticators have already been set up */
	public synchronized boolean isInitialized() {
		// "Initialized" means at least one authenticator was instantiated.
		return !authenticators.isEmpty();
	}

	/**
	 * Try to authenticate the given user of a given user index with the given
	 * password. The result is the user, if this succeeds, and {@code null}
	 * otherwise.
	 */
	public synchronized User authenticate(String username, String password,
			UserIndex userIndex, ServerOptionIndex optionIndex)
			throws StorageException {
		setupAuthenticators();

		// An unknown user name logs a warning and yields null.
		User user = userIndex.getValue(username);
		if (user == null) {
			LOGGER.warn("Login failed for user '" + username
					+ "'. No user registered with this name.");
			return null;
		}

		// A rejected password also yields null, so callers cannot tell the two failures apart.
		if (authenticate(username, password, optionIndex, user)) {
			return user;
		}

		return null;
	}

	/** Authenticate a user */
	private boolean authenticate(String username, String password,
			ServerOptionIndex optionIndex, User user) throws StorageException {
		String authenticatorString = user.getAuthenticator();

		// authenticator string should be in format <authenticator>:... E.g.
		// LDAP:Production
		String[] authenticatorParts = authenticatorString.split(":", 2);

		// The part before the first colon selects the authenticator by its identifier.
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		if (authenticator == null) {
			LOGGER.warn("Login failed for user '" + username
					+ "'. Malformed authenticator string: '" + user.getAuthenticator() + "'.");
			return false;
		}

		// Without a colon, the authenticator name itself is passed on as detail: "AcceptAll"
		// passes "AcceptAll", "LDAP:Production" passes "Production".
		String authentication = authenticatorParts[0];
		if (authenticatorParts.length == 2) {
			authentication = authenticatorParts[1];
		}

		if (!authenticator.authenticate(user, password, authentication, optionIndex)) {
			LOGGER.warn("Login failed for user '" + username
					+ "'. Authenticator rejected password.");
			return false;
		}
		return true;
	}

	/**
	 * Setup all known authenticators. This is done lazily when the first
	 * authenticator is required.
	 */
	private synchronized void setupAuthenticators() {
		// If every class failed to instantiate, the map stays empty and setup is retried on each
		// later call.
		if (isInitialized()) {
			return;
		}

		for (Class<? extends IUserAuthenticator> authenticatorClass : authenticatorClasses) {
			try {
				IUserAuthenticator authenticator = authenticatorClass
						.getConstructor().newInstance();
				// Entries are keyed by the instance's identifier. If two classes report the same
				// identifier, only one survives, and which one depends on HashSet order.
				authenticators.put(
						authenticator.getAuthenticatorIdentifier(),
						authenticator);
			} catch (ReflectiveOperationException e) {
				// A class that cannot be built is logged and skipped, and the remaining classes
				// are still set up.
				LOGGER.error("Could not implement authenticator from class "
						+ authenticatorClass, e);
			}
		}
	}

	/**
	 * Determine if the authenticator allows a user to log in at all.
	 * 
	 * @return true if the authenticator should be used and is allowed by {@link IUserAuthenticator#allowsLogin()},
	 *         false if the authenticator should be considered unknown by the user logging in.
	 */
	public boolean authenticatorAllowsLogin(String authenticatorString) {
		// The string is looked up as given, without splitting, so it must be the bare
		// authenticator name.
		IUserAuthenticator authenticator = getAuthenticator(authenticatorString);
		return authenticator != null && authenticator.allowsLogin();
	}

	/**
	 * If possible, sanitizes an authenticator string using the respective {@link IUserAuthenticator#sanitizeAuthenticator(String)}. 
	 * If the authenticator is unknown or does not need to be sanitized, just the {@link IUserAuthenticator#getAuthenticatorIdentifier() authenticator key}
	 * is returned.
	 */
	public String sanitizeAuthenticator(String authenticatorString) {

		// Null passes through unchanged.
		if (authenticatorString == null)
			return null;

		String[] authenticatorParts = authenticatorString.split(":", 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);

		// Only the part after the first colon is sanitized, and the name is kept. For an unknown
		// authenticator, the detail is dropped and just the name remains.
		if (authenticator != null && authenticatorParts.length >= 2)
			return authenticatorParts[0] + ":" + authenticator.sanitizeAuthenticator(authenticatorParts[1]);

		return authenticatorParts[0];
	}

	/** Determines whether the given user uses the deny-all authenticator. */
	public static boolean isDenyAll(User user) {
		// Only the name is compared, so "DenyAll" followed by any detail counts as deny-all.
		return user != null && "DenyAll".equals(getAuthenticatorName(user.getAuthenticator()));
	}
}
