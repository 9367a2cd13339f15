package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A utility class that provides services that take care of resolving user
 * aliases to correct users.
 */
public class UserAliasLookup {

	/** Contains all users, mapped by their usernames */
	private final Map<String, User> allUsers = new HashMap<>();

	/** Look up map for aliases. */
	private final Map<String, User> aliasLookup = new HashMap<>();

	/** Look up map for fullnames. */
	private final Map<String, User> fullNameLookup = new HashMap<>();

	/** Look up map for email addresses. */
	private final Map<String, User> eMailLookup = new HashMap<>();

	/** Creates the lookup for the given users. */
	public UserAliasLookup(List<User> users) {
		// Later users overwrite earlier ones in every map when normalized keys collide, so for
		// duplicate usernames, full names, emails or aliases the last user in the list wins.
		users.forEach(user -> addUser(user));
	}

	/** Creates an instance from all users in the global user index. */
	public static UserAliasLookup createInstance(
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		UserIndex userIndex = 	globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		return new UserAliasLookup(userIndex.getAllEntries().extractSecondList());
	}
	
	/**
	 * Resolves the given alias, username, full name or email address to the
	 * actual user based on the lookup tables. This method also sanitizes the
	 * resulting user authenticator.
	 */
	public User resolveUserAndSanitize(String aliasUsernameOrFullname) {
		if (aliasUsernameOrFullname == null) {
			return null;
		}

		// Order of lookup is username, then alias, then full name, then email; a string matching
		// several maps resolves to the earliest kind.
		User user = resolveAliasToUser(aliasUsernameOrFullname);
				
		if (user == null) {
			user = fullNameLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		
		if (user == null) {
			user = eMailLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}		
		
		if (user != null) {
			// This mutates the shared user object held in the maps, so every later lookup returns
			// the sanitized authenticator too.
			user.setAuthenticator(AuthenticationManager.getInstance()
					.sanitizeAuthenticator(user.getAuthenticator()));
		}

		return user;
	}
	
	/**
	 * Resolves the given alias to the actual username based on the lookup
	 * tables. If the user is unknown, the original value is returned.
	 */
	public String resolveUsername(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);
		if (user != null) {
			return user.getUsername();
		}
		// Unknown input comes back unchanged rather than as null, so callers cannot tell a
		// resolved name from an unresolved one by the result alone.
		return aliasUsernameOrFullname;
	}

	/** Returns the user object for the given alias (or the username). */
	public User resolveAliasToUser(String aliasOrUsername) {

		// Throws on null input; only resolveUserAndSanitize guards against null before calling
		// this.
		String normalizedAlias = normalizeUsername(aliasOrUsername);
		// Usernames are checked before aliases, so an alias equal to another user's username never
		// takes effect.
		if (allUsers.containsKey(normalizedAlias)) {
			return allUsers.get(normalizedAlias);
		}

		if (aliasLookup.containsKey(normalizedAlias)) {
			return aliasLookup.get(normalizedAlias);
		}

		// Try again without the domain part (everything up to the backslash)
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		if (indexOfBackslash != -1) {
			// Strips only up to the first backslash and recurses, so "a\b\c" is tried as "b\c" and
			// then "c"; each step is shorter, so recursion ends.
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);
		}
		return null;
	}
	
	/**
	 * Resolves the given alias to the actual username. If the user is unknown,
	 * it just returns the original value.
	 */
	public String resolveAlias(String aliasOrUsername) {
		User resolvedUser = resolveAliasToUser(aliasOrUsername);
		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}
		return aliasOrUsername;
	}

	/**
	 * Resolves the given alias to the actual fullname. If the value provided is
	 * a username already, its fullname is returned.
	 */
	public String resolveAliasToFullName(String alias) {
		String resolvedAlias = resolveAlias(alias);

		// A second lookup by username is needed because resolveAlias returns only a name; for an
		// unknown alias it returns the input, which then misses here and is returned as is.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));
		String firstAndLastName = "";
		if (resolvedUser == null) {
			// if user is unknown, return resolved (=original) alias instead
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}

		return firstAndLastName;
	}

	/** Normalizes a username by converting it to lower case. */
	private static String normalizeUsername(String username) {
		// Uses the default locale, so the same name can normalize differently under locales with
		// special case rules.
		return username.toLowerCase();
	}
	
	/** Adds a user to the lookup service */
	private void addUser(User user) {		
		allUsers.put(normalizeUsername(user.getUsername()), user);
		// Full names are keyed without an emptiness check, unlike emails, so users sharing a full
		// name overwrite each other here.
		fullNameLookup.put(normalizeUsername(user.getFullName()), user);
		String eMail = user.getEmailAddress();
		// Empty or missing emails are skipped so users without an address do not collide under one
		// key.
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}
		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}
}
