package org.solmerio.engine.service.user;

import com.melnevo.index.usage_data.CommitterDisplayName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class that contains a map key aliases to user entries and can resolve an
 * alias to the main user name.
 * <p>
 * That means if an alias is contained in a user they can be identified by it
 */
public class UserAliasLookup {

	/** Maps all usernames to users. */
	private final Map<String, User> allUsers = new HashMap<>();

	/** Maps all alias names to users. */
	private final Map<String, User> aliasLookup = new HashMap<>();

	/** Mapping of user full name to user */
	private final Map<String, User> fullNameLookup = new HashMap<>();

	/** Mapping of user e-mail address to user */
	private final Map<String, User> eMailLookup = new HashMap<>();

	/** Creates the lookup from the given users. */
	public UserAliasLookup(List<User> users) {
		for (User user : users) {
			addUser(user);
		}
	}

	/** Creates the user lookup from the global user index */
	public static UserAliasLookup createInstance(GlobalStorageSystem globalStorageSystem) throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		// Only the User values of the index entries are used; their keys are ignored.
		return new UserAliasLookup(userIndex.getAllEntries().extractSecondList());
	}

	/**
	 * Given a string that may represent a user's alias name, their username, their
	 * full name or their e-mail address, returns the user entry or null.
	 */
	public @Nullable User resolveUserAndSanitize(String aliasUsernameOrFullname) {
		if (aliasUsernameOrFullname == null) {
			return null;
		}

		// Try to resolve alias, and if that fails lookup by full name, then by e-mail
		User user = resolveAliasToUser(aliasUsernameOrFullname);
		// The full-name and e-mail lookups run only after alias resolution, including the
		// backslash retries, has failed. They use the whole input without stripping any prefix.
		if (user == null) {
			user = fullNameLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		if (user == null) {
			user = eMailLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}

		// Sanitize secrets in authenticator
		if (user != null) {
			// This writes the sanitized authenticator back into the same User instance that the
			// lookup maps hold. Every later lookup of this user returns the already sanitized
			// object.
			user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
		}

		return user;
	}

	/** Resolves and prepares an alias into the (potentially) canonical username. */
	public String resolveUsername(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);
		if (user != null) {
			return user.getUsername();
		}

		// Unresolved input, including null, is returned unchanged.
		return aliasUsernameOrFullname;
	}

	/**
	 * Resolves an alias into a committer display name. If no user is found, the
	 * display name only consists of the given alias.
	 */
	public CommitterDisplayName resolveUsernameToCommitter(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);
		if (user != null) {
			return new CommitterDisplayName(user.getUsername(), user.getFullName(), user.getAliases());
		}

		// Without a matching user, the only known name is the given one, so it becomes the single
		// entry of the list.
		return new CommitterDisplayName(Arrays.asList(aliasUsernameOrFullname));
	}

	/**
	 * Resolves the given alias to a user or null if the alias can not be resolved
	 */
	public @Nullable User resolveAliasToUser(String aliasOrUsername) {
		// Null was provided
		if (aliasOrUsername == null) {
			return null;
		}

		// Given a normalized (lowercase) username or alias
		String username = normalizeUsername(aliasOrUsername);

		// Given a username
		if (allUsers.containsKey(username)) {
			return allUsers.get(username);
		}

		// Given an alias
		if (aliasLookup.containsKey(username)) {
			return aliasLookup.get(username);
		}

		// Retry with the part after the first backslash (e.g. a domain prefix)
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);
		}

		// Alias was not found in the user list
		return null;
	}

	/**
	 * Returns the username to an alias or the alias itself, if it is not comprised
	 * in the user list
	 */
	public String resolveAlias(String aliasOrUsername) {
		User resolvedUser = resolveAliasToUser(aliasOrUsername);
		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}

		return aliasOrUsername;
	}

	/**
	 * Returns the full name of the user for the alias or returns the alias itself
	 * if it can't be found in the user list
	 */
	public String resolveAliasToFullName(String alias) {
		String resolvedAlias = resolveAlias(alias);

		// After resolveAlias, this input is either a username that is found here or the unresolved
		// input, which falls back to itself.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));
		String firstAndLastName = "";
		if (resolvedUser == null) {
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}
		return firstAndLastName;
	}

	/** Normalizes a username (to lowercase) */
	private static String normalizeUsername(String username) {
		return username.toLowerCase();
	}

	/** Adds the given user to the lookup tables. */
	private void addUser(User user) {
		// Keys are lowercased, so the same name in any letter case maps to one entry. On a
		// duplicate key, the user added last overwrites the earlier one. This holds across
		// usernames, aliases, full names and e-mail addresses alike.
		allUsers.put(normalizeUsername(user.getUsername()), user);
		addUserFullNameToLookup(user);
		String eMail = user.getEmailAddress();
		// Empty e-mail addresses are skipped, so an empty input can never resolve through the
		// e-mail table.
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}
		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}

	/**
	 * Add all permutations of a users full name to the full name lookup table. E.g.
	 * A user with first name First and last name Last results in the following
	 * table entries: "First Last" -> user, "Last First" -> user
	 * "Last, First" -> user
	 */
	private void addUserFullNameToLookup(User user) {
		// All three name orders point to the same user, so "First Last", "Last First" and "Last,
		// First" each resolve to them.
		fullNameLookup.put(getNormalizedFullName(user), user);
		fullNameLookup.put(getNormalizedFullNameReverse(user), user);
		fullNameLookup.put(getNormalizedFullNameReverseWithComma(user), user);
	}

	/** Normalize the user's full name: "first name last name" */
	private String getNormalizedFullName(User user) {
		return normalizeUsername(user.getFullName());
	}

	/** Normalize the user's full name reverse: "last name first name" */
	private String getNormalizedFullNameReverse(User user) {
		return normalizeUsername(user.getLastName() + " " + user.getFirstName());
	}

	/** Normalize the user's full name reverse: "last name, first name" */
	private String getNormalizedFullNameReverseWithComma(User user) {
		return normalizeUsername(user.getLastName() + ", " + user.getFirstName());
	}

}
