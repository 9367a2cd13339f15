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
 * An index that stores the solmeRio users. Usernames are always stored in lower
 * case.
 */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class UserIndex extends SerializationBasedValueIndexBase<User> implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "users";

	/** The regular expression for forbidden characters in user names. */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("\\s+.*|.*\\s|.*[#/,\\r\\n]+.*");

	/** Constructor. */
	public UserIndex(IStore store) {
		super(store);
	}

	/** Returns a list containing all the users in the given group. */
	public List<User> getUsers(UserGroup group) throws StorageException {
		return getValues(new ArrayList<String>(group.getUserNames()));
	}

	/** {@inheritDoc} */
	@Override
	public User getValue(String username) throws StorageException {
		// Lookups are lower-cased to match stored keys, so "Alice" and "alice" find the same user.
		return super.getValue(username.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public List<User> getValues(List<String> usernames) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(usernames));
	}

	/** {@inheritDoc} */
	@Override
	public List<User> getValues(List<String> keys, boolean forceExistence) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	/**
	 * This method must not be called. Use setValue(User) instead.
	 */
	@Override
	public void setValue(String key, User value) {
		// Writes must go through setUser/setUsers so keys are lower-cased, the user limit is
		// checked and session caches are cleared.
		CCSMAssert.fail("This method may not be called! Use setValue(User) instead.");
	}

	/** Invalidates the session cache for the given users. */
	private static void clearCachesForUsers(List<String> usernames, IMessageBroker messageBroker) {
		// invalidate the session cache so that all current authentication
		// services re-query the indexes the next time
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(usernames, messageBroker);
	}

	/**
	 * Adds the given user to the index.
	 * 
	 * @throws StorageException
	 */
	public void setUser(User newUser, IMessageBroker messageBroker) throws StorageException {
		setUsers(Collections.singletonList(newUser), messageBroker);
	}

	/** Adds the given users to the index. */
	public void setUsers(List<User> userlist, IMessageBroker messageBroker) throws StorageException {
		PairList<String, User> list = new PairList<String, User>();
		for (User user : userlist) {
			list.add(user.getUsername().toLowerCase(), user);
			// The warning is logged but the user is still stored under the lower-cased name;
			// matches() needs the whole name to fit, so leading whitespace, trailing whitespace,
			// or any of '#', '/', ',', CR or LF triggers it.
			if (USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches()) {
				LogManager.getLogger().warn("User with invalid username entered in database: " + user.getUsername());
			}
			if (user.getAuthenticator() == null) {
				LogManager.getLogger().warn("User without authenticator entered in database: " + user.getUsername());
			}
		}

		// Lower-cased names, one per given user in input order; duplicates are possible if two
		// users differ only in case.
		List<String> usernames = list.extractFirstList();
		// The limit counts users that will exist after the write: with 9 enabled users and 2 new
		// names of which 1 already exists, the union has 10 entries. New users are counted even if
		// their authenticator does not allow login. Names from getEnabledUsers are compared as
		// stored, so they match only because stored keys are lower case.
		Set<String> newEnabledUsers = CollectionUtils.unionSet(usernames, getEnabledUsers());

		// Checked before writing so that exceeding the license throws and leaves the index
		// unchanged.
		performUserLimitCheck(newEnabledUsers.size());

		// Goes to the base class directly because this class's setValues override always fails;
		// the lower-cased key list is the only way in.
		super.setValues(list);
		// Caches are invalidated only after the write succeeds, so re-queried sessions see the new
		// data.
		clearCachesForUsers(usernames, messageBroker);
	}

	/** Removes a user from the index */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		// map username to lower case since all usernames are stored in lower
		// case
		username = username.toLowerCase();

		// delete the given user
		super.removeValue(username);

		// invalidate the session cache for this user only
		AuthenticationRequestHandler.invalidateSessionCacheForUser(username, messageBroker);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String key) {
		// Removal must go through removeUser so the key is lower-cased and the session cache of
		// that user is invalidated.
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	/** This method must not be called. Use removeUser() instead. */
	public void removeValues(Collection<String> keys) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<String, User> keysAndValues) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOrMergeValue(String key, User newValue, BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** This method must not be called. Use setUser() instead. */
	public void setOrMergeValues(PairList<String, User> keysAndValues, BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, User> getEntriesStartingWith(String prefix) throws StorageException {
		// Prefix search is case-insensitive on input because all keys are lower case.
		return super.getEntriesStartingWith(prefix.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
	}

	/**
	 * Checks the given user count against the licensed user limit.
	 * 
	 * @throws StorageException
	 *             If the user limit is exceeded.
	 */
	private static void performUserLimitCheck(int size) throws StorageException {
		if (LicenseManager.getInstance().isUserLimitExceeded(size)) {
			throw new StorageException("User limit exceeded");
		}
	}

	/**
	 * Returns the names of all users whose authenticator allows login.
	 */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> result = new HashSet<String>();
		// Reads every stored user, so the cost grows with the size of the index on each setUsers
		// call.
		for (User user : getAllEntries().extractSecondList()) {
			if (AuthenticationManager.getInstance().authenticatorAllowsLogin(user.getAuthenticator())) {
				result.add(user.getUsername());
			}
		}
		return result;
	}

	/** Returns amount of enabled users. Wrapper of {@link #getEnabledUsers()}. */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}
}
