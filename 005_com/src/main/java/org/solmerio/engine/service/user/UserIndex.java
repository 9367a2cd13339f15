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
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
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
 * An index for users. User names are stored in lower case.
 */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class UserIndex extends SerializationBasedValueIndexBase<User> implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "users";

	/** Pattern matching user names that contain invalid characters. */
	public static final Pattern INVALID_USERNAME_CHARACTERS_PATTERN = Pattern.compile(".*[#/\r\n,]+.*");

	/** Constructor. */
	public UserIndex(IStore store) {
		super(store);
	}

	/** Returns all users in the provided group. */
	public List<User> getUsers(UserGroup group) throws StorageException {
		return getValues(new ArrayList<>(group.getUserNames()));
	}

	/** {@inheritDoc} */
	@Override
	public User getValue(String key) throws StorageException {
		return super.getValue(key.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public List<User> getValues(List<String> keys) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys));
	}

	/** {@inheritDoc} */
	@Override
	public List<User> getValues(List<String> keys, boolean forceExistence) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	/**
	 * Unsupported operation! Use {@link #setUser(User, IMessageBroker)} instead.
	 */
	@Override
	public void setValue(String key, User value) {
		// Direct writes are blocked because they would skip lower-casing, the user limit check and
		// cache invalidation.
		CCSMAssert.fail("This method may not be called! Use setValue(User) instead.");
	}

	/** Remove cached data associated with these users */
	private static void clearCachesForUsers(List<String> users, IMessageBroker messageBroker) {
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(users, messageBroker);
	}

	/** Replaces/creates a single user. */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
	}

	/** Replaces/creates multiple users and clears authentication cache for them. */
	public void setUsers(List<User> users, IMessageBroker messageBroker) throws StorageException {
		PairList<String, User> lowerCaseCopy = new PairList<>();
		for (User user : users) {
			// Keys are stored lower case so lookups through the overridden getters, which also
			// lower-case, find them regardless of input case.
			lowerCaseCopy.add(user.getUsername().toLowerCase(), user);
			// Invalid names and missing authenticators are only logged; the user is still stored.
			if (INVALID_USERNAME_CHARACTERS_PATTERN.matcher(user.getUsername()).matches()) {
				LogManager.getLogger().warn("User with invalid username entered in database: " + user.getUsername());
			}
			if (user.getAuthenticator() == null) {
				LogManager.getLogger().warn("User without authenticator entered in database: " + user.getUsername());
			}
		}

		List<String> lowerCaseUserNames = lowerCaseCopy.extractFirstList();
		// The limit counts the union of the new names and currently enabled users, so re-saving an
		// existing user does not raise the count, while new users always count even if they cannot
		// log in.
		Set<String> existingUsers = CollectionUtils.unionSet(lowerCaseUserNames, getEnabledUsers());
		// The check runs before storing, so an exceeded limit throws and writes nothing.
		performUserLimitCheck(existingUsers.size());
		super.setValues(lowerCaseCopy);
		// Session caches are cleared after the write so no cached session outlives the changed
		// user data.
		clearCachesForUsers(lowerCaseUserNames, messageBroker);
	}

	/** Remove a single user and the cached authentication data. */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		// The stored key is lower case, so the name is lowered both for removal and for cache
		// invalidation.
		super.removeValue(username.toLowerCase());
		AuthenticationRequestHandler.invalidateSessionCacheForUser(username.toLowerCase(), messageBroker);
	}

	/** Unsupported operation! Use {@link #removeUser(String, IMessageBroker)} instead. */
	@Override
	public void removeValue(String key) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	/** Unsupported operation! Use {@link #removeUser(String, IMessageBroker)} instead. */
	public void removeValues(Collection<String> keys) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	/** Unsupported operation! Use {@link #setUsers(List, IMessageBroker)} instead. */
	@Override
	public void setValues(PairList<String, User> keysAndValues) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** Unsupported operation! Use {@link #setUsers(List, IMessageBroker)} instead. */
	@Override
	public void setOrMergeValue(String key, User value, BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** Unsupported operation! Use {@link #setUsers(List, IMessageBroker)} instead. */
	public void setOrMergeValues(PairList<String, User> keysAndValues, BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, User> getEntriesStartingWith(String prefix) throws StorageException {
		return super.getEntriesStartingWith(prefix.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
	}

	/** Perform check if user limit will exceed or not. */
	private static void performUserLimitCheck(int userCount) throws StorageException {
		if (LicenseManager.getInstance().isUserLimitExceeded(userCount)) {
			throw new StorageException("User limit exceeded");
		}
	}

	/** Get the lower-case names of enabled users. I.e. users that are allowed to login. */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> enabledUsers = new HashSet<>();
		List<User> users = getAllEntries().extractSecondList();
		for (User user : users) {
			// Only users whose authenticator allows login count as enabled and thus toward the
			// user limit.
			if (AuthenticationManager.getInstance().authenticatorAllowsLogin(user.getAuthenticator())) {
				enabledUsers.add(user.getUsername().toLowerCase());
			}
		}
		return enabledUsers;
	}

	/** Get the number of enabled users. I.e. users that are allowed to login. */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}

}
