package org.solmerio.engine.persistence.index;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * This index contains the "configuration data" about the content of the database.
 */
@Index(name = MetaIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { MetaIndex.IMetaIndexEntry.class })
public class MetaIndex extends IndexBase implements IGlobalIndex, IProjectIndex {

	public static final String NAME = "_meta";

	/**
	 * The key used for a cached {@link UserPseudonymizationSalt} instance.
	 */
	private static final String USER_PSEUDONYMIZATION_SALT_KEY = "##user-pseudonymization-salt##";

	/** Cached pseudonymization salt to avoid frequent deserialization. */
	private static UserPseudonymizationSalt cachedUserPseudonymizationSalt = null;

	/**
	 * The key used for the external commit template entry.
	 */
	private static final String EXTERNAL_LINK_COMMIT_TEMPLATE_INDEX_KEY = "##external-link-commit-template##";

	/**
	 * The key used for the external merge request commit template entry.
	 */
	private static final String EXTERNAL_LINK_COMMIT_IN_MERGE_REQUEST_TEMPLATE_INDEX_KEY = "##external-link-commit-in-merge-request-template##";

	/**
	 * The key used for the default branch entry.
	 */
	private static final String DEFAULT_BRANCH_NAME_KEY = "##default-branch##";

	public MetaIndex(IStore store) {
		super(store);
	}

	/** Retrieves the stored entry or null. */
	public <T extends Serializable> T getValue(Class<T> clazz) throws StorageException {
		// Entries are keyed by the fully qualified class name, so renaming or moving a value class
		// orphans its stored entry.
		byte[] bytes = store.getWithString(clazz.getName());
		if (bytes == null) {
			return null;
		}

		Object value = StorageUtils.deserialize(bytes);
		// A stored null deserializes to null and passes this check, so callers get null both for a
		// missing entry and for a stored null.
		if (value != null && !clazz.isInstance(value)) {
			throw new StorageException("Storage system returned object of unexpected type: " + value.getClass());
		}

		return clazz.cast(value);
	}

	/** Stores the given entry. */
	public <T extends Serializable> void setValue(T value, Class<T> explicitClass) throws StorageException {

		// Null passes this check and is serialized as-is, so getValue later returns null for it.
		if (value != null && !explicitClass.isInstance(value)) {
			throw new IllegalArgumentException(
					"Value is not of expected type %s but %s".formatted(explicitClass, value.getClass()));
		}

		try {
			store.putWithString(explicitClass.getName(), SerializationUtils.serializeToByteArray(value));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Stores the given string with the given key. */
	public void setStringValue(@NonNull String key, @NonNull String value) throws StorageException {
		store.putWithString(key, StringUtils.stringToBytes(value));
	}

	/**
	 * Reads the string value for the given key. If no value is stored it returns an empty optional.
	 */
	public Optional<String> getStringValue(String key) throws StorageException {
		// An absent key gives null bytes; the result is empty only if bytesToString maps null to
		// null.
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(key)));
	}

	/** Stores the given long with the given key. */
	public void setLongValue(String key, long value) throws StorageException {
		store.putWithString(key, ByteArrayUtils.longToByteArray(value));
	}

	/**
	 * Reads the long value for the given key. If no value is stored it returns an empty optional.
	 */
	public Optional<Long> getLongValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		// Fails if the stored bytes were not written by setLongValue.
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Returns the user pseudonymization salt. Creates a new one if none exists. */
	public synchronized String getUserPseudonymizationSalt() throws StorageException {

		// check if we already have a cached salt
		if (cachedUserPseudonymizationSalt != null && cachedUserPseudonymizationSalt.isValid()) {
			return cachedUserPseudonymizationSalt.salt;
		}

		// otherwise, get the (existing) salt..
		Lock lock = store.obtainLock(USER_PSEUDONYMIZATION_SALT_KEY);

		try {
			lock.lock();

			byte[] dateAndSaltBytes = store.getWithString(USER_PSEUDONYMIZATION_SALT_KEY);
			if (dateAndSaltBytes == null) {
				return computeAndStoreUserPseudonymizationSalt();
			}

			// The stored salt is reused until it becomes invalid, then replaced, so all users get
			// a fresh pseudonymization salt at that point.
			UserPseudonymizationSalt salt = (UserPseudonymizationSalt) StorageUtils.deserialize(dateAndSaltBytes);
			if (salt.isValid()) {
				cachedUserPseudonymizationSalt = salt;
				return salt.salt;
			} else {
				return computeAndStoreUserPseudonymizationSalt();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Computes and stores the new user pseudonymization salt.
	 */
	private synchronized String computeAndStoreUserPseudonymizationSalt() throws StorageException {

		// Compute the new salt
		UserPseudonymizationSalt salt = new UserPseudonymizationSalt(LocalDate.now(),
				RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom()));

		// Store and cache it
		store.putWithString(USER_PSEUDONYMIZATION_SALT_KEY, StorageUtils.serialize(salt));
		// The salt is cached only after a successful store, so a failed write never leaves a
		// cached salt that is missing from the store.
		cachedUserPseudonymizationSalt = salt;

		return salt.salt;
	}

	/** Retrieve the external link template that should be used to link to commits. */
	public synchronized Optional<String> getExternalLinkTemplateForCommit(String connectorIdentifier) throws StorageException {
		return getStringValue(makeExternalLinkTemplateForCommitKey(connectorIdentifier));
	}

	/** Retrieve the external link template that should be used to link to commits in merge requests. */
	public synchronized Optional<String> getExternalLinkTemplateForCommitInMergeRequest(String connectorIdentifier)
			throws StorageException {
		return getStringValue(makeExternalLinkTemplateForCommitInMergeRequestKey(connectorIdentifier));
	}

	/** Stores the default branch name within the index. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/** Retrieve the default branch. Expects the default branch to be set beforehand. */
	public String getDefaultBranchName() throws StorageException {
		return getDefaultBranchNameIfExists().orElseThrow(() -> new StorageException("Default branch not yet set"));
	}

	/** Retrieve the default branch if previously set. */
	public Optional<String> getDefaultBranchNameIfExists() throws StorageException {
		byte[] defaultBranchBytes = store.getWithString(DEFAULT_BRANCH_NAME_KEY);
		return Optional.ofNullable(StringUtils.bytesToString(defaultBranchBytes));
	}

	public void clear() throws StorageException {
		// The schema is read before clearing and restored afterwards, because clearStore also
		// removes it. A crash between the two steps leaves the index without a schema.
		IndexSchema indexSchema = getValue(IndexSchema.class);
		StorageUtils.clearStore(store);
		setValue(indexSchema, IndexSchema.class);
	}

	/** Create the key for a {@link #getExternalLinkTemplateForCommit(String)} entry. */
	public static String makeExternalLinkTemplateForCommitKey(String connectorIdentifier) {
		// Each connector gets its own key by plain concatenation, e.g. the identifier "x" gives
		// "##external-link-commit-template##x".
		return EXTERNAL_LINK_COMMIT_TEMPLATE_INDEX_KEY + connectorIdentifier;
	}

	/** Create the key for a {@link #getExternalLinkTemplateForCommitInMergeRequest(String)} entry. */
	public static String makeExternalLinkTemplateForCommitInMergeRequestKey(String connectorIdentifier) {
		return EXTERNAL_LINK_COMMIT_IN_MERGE_REQUEST_TEMPLATE_INDEX_KEY + connectorIdentifier;
	}

	/** Base interface for the values stored inside. */
	@IndexValueClass
	public interface IMetaIndexEntry extends Serializable {
		// just a marker
	}

}
