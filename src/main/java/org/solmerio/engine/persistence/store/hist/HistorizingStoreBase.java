package org.solmerio.engine.persistence.store.hist;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of stores on the historized layout that stores of older storage system versions used (before they were
 * migrated to the branched layout, see {@link org.solmerio.engine.persistence.store.branched.IBranchingLayer}). In
 * this layout, each version of an entry is stored under the key of the entry followed by the timestamp of the version
 * (as 8 bytes, see {@link ByteArrayUtils#longToByteArray(long)}). The current (head) version is stored under the key
 * followed by the timestamp {@link #HEAD_TIMESTAMP}. A removal is stored as a version with the
 * {@link #isDeletionValue(byte[]) deletion value}.
 */
public abstract class HistorizingStoreBase extends StoreBase {

	/** The timestamp in the keys of the head versions. */
	public static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** The value that marks an entry as removed in a version. */
	private static final byte[] DELETION_VALUE = StringUtils.stringToBytes("#-#DELETED#-#");

	/** The store holding the historized layout. */
	protected final IStore store;

	/** Constructor. */
	protected HistorizingStoreBase(IStore store) {
		this.store = store;
	}

	/** Returns the key of the head version of the entry with the given key. */
	protected static byte[] createHeadKey(byte[] key) {
		return ByteArrayUtils.concat(key, ByteArrayUtils.longToByteArray(HEAD_TIMESTAMP));
	}

	/** Returns whether the given key of the historized layout is the key of a head version. */
	public static boolean isHeadKey(byte[] key) {
		return key.length >= Long.BYTES && extractTimestampFromKey(key) == HEAD_TIMESTAMP;
	}

	/**
	 * Returns the timestamp of the version stored under the given key of the historized layout ({@link #HEAD_TIMESTAMP}
	 * for head versions).
	 */
	public static long extractTimestampFromKey(byte[] key) {
		return ByteArrayUtils.getLongFromByteArray(key, key.length - Long.BYTES);
	}

	/** Returns the key of the entry whose version is stored under the given key of the historized layout. */
	public static byte[] stripTimestampSuffix(byte[] key) {
		return Arrays.copyOf(key, key.length - Long.BYTES);
	}

	/** Returns whether the given stored value marks the entry as removed. */
	public static boolean isDeletionValue(byte @Nullable [] value) {
		return Arrays.equals(value, DELETION_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String lockName) {
		return store.obtainLock(lockName);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		return store.getCapability(clazz);
	}
}
