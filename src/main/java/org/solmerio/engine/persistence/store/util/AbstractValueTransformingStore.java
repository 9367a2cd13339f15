/*
 * Wraps another IStore and rewrites values on the way in and out, while keys, removals, locks and
 * capabilities go to the wrapped store unchanged. Writes pass each value through
 * applyTransformation before delegating, and reads and value scans pass stored values through
 * reverseTransformation, so reverseTransformation must undo applyTransformation for a value to
 * read back as written. Scans wrap the caller's callback in a ValueTransformingCallback; since the
 * transformation may throw StorageException inside a callback, each scan calls
 * throwCaughtException after the delegate returns so such a failure reaches the scan's caller.
 * Key-only scans substitute null values instead of transforming.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An {@link IStore} implementation that wraps another {@link IStore} and performs a transformation on the values.
 */
public abstract class AbstractValueTransformingStore implements IStore {

	/** The backing store. */
	private final IStore store;

	/** Constructor. */
	protected AbstractValueTransformingStore(IStore store) {
		this.store = store;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		// reverseTransformation receives whatever the backing get returns; over RocksDBStore that
		// is null for an absent key and an empty array while the provider is shut down.
		return reverseTransformation(store.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// Every element, absent ones included, is reversed in order, so the result lines up with
		// the requested keys one for one.
		return reverseTransformationForValues(store.get(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// The value reaches applyTransformation before the backing store can apply its own null
		// check.
		store.put(key, applyTransformation(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Builds a new list, so the caller's list keeps its untransformed values.
		store.put(applyTransformationForValues(keysValues));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		// Keys are stored as given, so removals need no transformation.
		store.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		store.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		store.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		ValueTransformingCallback transformingCallback = new ValueTransformingCallback(callback,
				this::reverseTransformation);
		store.scan(beginKey, endKey, transformingCallback);
		// Raises a StorageException thrown by reverseTransformation during the scan, if one was
		// caught.
		transformingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		ValueTransformingCallback transformingCallback = new ValueTransformingCallback(callback,
				this::reverseTransformation);
		store.scan(prefix, transformingCallback);
		transformingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		ValueTransformingCallback transformingCallback = new ValueTransformingCallback(callback,
				this::reverseTransformation);
		store.scan(prefixes, transformingCallback);
		transformingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		// Mapping every value to null means reverseTransformation never runs for key-only scans,
		// and the caller's callback always sees null values.
		ValueTransformingCallback nullValueCallback = new ValueTransformingCallback(callback, value -> null);
		store.scanKeys(beginKey, endKey, nullValueCallback);
		nullValueCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		ValueTransformingCallback nullValueCallback = new ValueTransformingCallback(callback, value -> null);
		store.scanKeys(prefix, nullValueCallback);
		nullValueCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return store.obtainLock(suffix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		// One wrapper per callback in the same order, so each wrapper keeps the position that
		// pairs it with its prefix.
		List<ValueTransformingCallback> transformingCallbacks = new ArrayList<>(callbacks.size());
		for (IKeyValueCallback callback : callbacks) {
			transformingCallbacks.add(new ValueTransformingCallback(callback, this::reverseTransformation));
		}
		store.scan(prefixes, transformingCallbacks);
		// Each wrapper is checked after the whole multi-prefix scan has finished, in list order.
		for (ValueTransformingCallback transformingCallback : transformingCallbacks) {
			transformingCallback.throwCaughtException();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		// Keys are stored untransformed, so key-only scans pass straight through.
		store.scanKeys(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		return store.getCapability(clazz);
	}

	/** Applies the transformation on the values of the list. */
	private PairList<byte[], byte[]> applyTransformationForValues(PairList<byte[], byte[]> keysValues)
			throws StorageException {
		// Pre-sized to the input, since exactly one pair is added per input pair.
		PairList<byte[], byte[]> result = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			result.add(keysValues.getFirst(i), applyTransformation(keysValues.getSecond(i)));
		}
		return result;
	}

	/** Reverses the transformation on the values of the list. */
	private List<byte[]> reverseTransformationForValues(List<byte[]> list) throws StorageException {
		List<byte[]> result = new ArrayList<>(list.size());
		for (byte[] value : list) {
			result.add(reverseTransformation(value));
		}
		return result;
	}

	/** Reverses the value transformation on get and scan. */
	protected abstract byte[] reverseTransformation(byte[] value) throws StorageException;

	/** Applies the value transformation on put. */
	protected abstract byte[] applyTransformation(byte[] value) throws StorageException;

	/** A callback that applies a value transformation. */
	private static class ValueTransformingCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** The backing key value callback. */
		private final IKeyValueCallback delegate;

		/** The transformation to apply on values. */
		private final CollectionUtils.FunctionWithException<byte[], byte[], StorageException> transformation;

		/** Constructor. */
		public ValueTransformingCallback(IKeyValueCallback delegate,
				CollectionUtils.FunctionWithException<byte[], byte[], StorageException> transformation) {
			this.delegate = delegate;
			this.transformation = transformation;
		}

		/** {@inheritDoc} */
		@Override
		protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
			// The transformation runs first; if it throws, the delegate is not called for that
			// entry.
			delegate.callback(key, transformation.apply(value));
		}
	}
}
