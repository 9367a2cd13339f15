package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index mapping lower case usernames to {@link User} objects.
 */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class UserIndex extends SerializationBasedValueIndexBase<User>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "users";

	/**
	 * Username must not contain newlines, #, / and ,. Leading or trailing
	 * whitespace is also not allowed.
	 */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("\\s+.*|.*\\s|.*[#/,\\r\\n]+.*", Pattern.DOTALL);

	/** Same as {@link #USERNAME_FORBIDDEN_CHARACTERS_REGEX} (the name older callers use). */
	public static final Pattern INVALID_USERNAME_CHARACTERS_PATTERN = USERNAME_FORBIDDEN_CHARACTERS_REGEX;

	/** Constructor */
	public UserIndex(IStore store) {
		super(store);
	}

	/** Return a list of all users within a group */
	public List<User> getUsers(UserGroup group) throws StorageException {
		// Group member names are lowercased by getValues, so stored names of any case resolve.
		return getValues(new ArrayList<>(group.getUserNames()));
	}

	@Override
	public User getValue(String key) throws StorageException {
		// Keys are stored lowercase, so every lookup is lowercased to make usernames
		// case-insensitive.
		return super.getValue(key.toLowerCase());
	}

	@Override
	public List<User> getValues(List<String> keys) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys));
	}

	@Override
	public List<User> getValues(List<String> keys, boolean forceExistence)
			throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	@Override
	public void setValue(String key, User user) {
		// The plain setters are blocked so every write goes through setUsers, which lowercases
		// keys, checks the user limit and clears sessions.
		CCSMAssert.fail(
				"This method may not be called! Use setValue(User) instead.");
	}

	/**
	 * Clears the session cache for the given users.
	 */
	private static void clearCachesForUsers(List<String> users,
			IMessageBroker messageBroker) {
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(users,
				messageBroker);
	}

	/**
	 * Adds the given user. If a user with the same username already exists, it
	 * will be overwritten.
	 *
	 * @param messageBroker
	 *            the message broker to use to clear the caches for this user
	 */
	public void setUser(User user, IMessageBroker messageBroker)
			throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
	}

	/**
	 * Sets the passed users. If users with the same name as one of the passed
	 * users already eists, they will be overwritten.
	 *
	 * @param messageBroker
	 *            the message broker to use to clear the caches for the updated
	 *            users
	 */
	public void setUsers(List<User> users, IMessageBroker messageBroker)
			throws StorageException {

		PairList<String, User> lowerCaseCopy = new PairList<>();
		for (User user : users) {
			// The key is lowercased while the user object keeps its original spelling.
			lowerCaseCopy.add(user.getUsername().toLowerCase(), user);
			// An invalid name is only logged, never rejected, so such users can still be stored.
			if (USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername())
					.matches()) {
				LogManager.getLogger().warn(
						"User with invalid username entered in database: "
								+ user.getUsername());
			}
			if (user.getAuthenticator() == null) {
				LogManager.getLogger().warn(
						"User without authenticator entered in database: "
								+ user.getUsername());
			}
		}

		List<String> lowerCaseUserNames = lowerCaseCopy.extractFirstList();

		// The union counts the written users plus all enabled users; names are lowercase on both
		// sides, so an overwritten user is counted once. Written users count even if their
		// authenticator disallows login.
		Set<String> existingUsers = CollectionUtils.unionSet(
				lowerCaseUserNames,
				getEnabledUsers());

		// The check runs before writing, so exceeding the limit stores nothing.
		performUserLimitCheck(existingUsers.size());

		super.setValues(lowerCaseCopy);

		// all sessions of the overwritten users are purged
		clearCachesForUsers(lowerCaseUserNames, messageBroker);
	}

	/**
	 * Removes the user with the given name without checking whether the user is
	 * still part of a user group.
	 *
	 * @param messageBroker
	 *            the message broker to use to clear the caches for this user
	 */
	public void removeUser(String username,
			IMessageBroker messageBroker)
			throws StorageException {
		// Both the key and the session cache entry use the lowercase name, matching how users are
		// stored.
		super.removeValue(username.toLowerCase());
		AuthenticationRequestHandler
				.invalidateSessionCacheForUser(username.toLowerCase(), messageBroker);
	}

	@Override
	public void removeValue(String key) {
		// Removal is blocked here so sessions are always invalidated via removeUser.
		CCSMAssert.fail(
				"This method may not be called! Use removeUser() instead.");
	}

	public void removeValues(Collection<String> keys) {
		CCSMAssert.fail(
				"This method may not be called! Use removeUser() instead.");
	}

	@Override
	public void setValues(PairList<String, User> values) {
		CCSMAssert.fail(
				"This method may not be called! Use setUser() instead.");

	}

	@Override
	public void setOrMergeValue(String key, User value,
			BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail(
				"This method may not be called! Use setUser() instead.");
	}

	public void setOrMergeValues(PairList<String, User> keysAndValues,
			BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail(
				"This method may not be called! Use setUser() instead.");
	}

	/**
	 * Returns a map from all usernames that start with the passed prefix to
	 * their corresponding user objects.
	 */
	@Override
	public PairList<String, User> getEntriesStartingWith(String prefix)
			throws StorageException {
		// Prefixes are lowercased to match the lowercase keys.
		return super.getEntriesStartingWith(prefix.toLowerCase());
	}

	/**
	 * Returns a map from all keys to their values, ignoring case.
	 */
	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> prefixes)
			throws StorageException {
		return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
	}

	/** Performs a user limit check for the passed user counts. */
	private static void performUserLimitCheck(int userCount) throws StorageException {
		// A StorageException is thrown so callers abort the write like any other storage failure.
		if (LicenseManager.getInstance().isUserLimitExceeded(userCount)) {
			throw new StorageException("User limit exceeded");
		}
	}

	/**
	 * Returns the set of lower case usernames whose authenticator allows login.
	 * Only these are counted for the user limit.
	 */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> enabledUsers = new HashSet<>();
		// This reads every stored user, so its cost grows with the index size.
		List<User> users = getAllEntries().extractSecondList();
		for (User user : users) {
			if (AuthenticationManager.getInstance()
					.authenticatorAllowsLogin(user.getAuthenticator())) {
				enabledUsers.add(user.getUsername().toLowerCase());
			}
		}
		return enabledUsers;
	}

	/**
	 * Returns how many users are considered enabled for the purposes of the
	 * user limit.
	 *
	 * @see #getEnabledUsers()
	 */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}
}
