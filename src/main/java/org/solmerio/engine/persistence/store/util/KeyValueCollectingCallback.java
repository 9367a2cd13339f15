package org.solmerio.engine.persistence.store.util;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Callback that collects (copies of) the key-value pairs reported to it into the given {@link PairList}, in the order
 * in which they arrive.
 */
@ThreadSafe
public class KeyValueCollectingCallback implements IKeyValueCallback {

	/** The list the entries are added to. Access is synchronized on the list. */
	private final PairList<byte[], byte[]> keysValues;

	/** Constructor. */
	public KeyValueCollectingCallback(PairList<byte[], byte[]> keysValues) {
		this.keysValues = keysValues;
	}

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte @Nullable [] value) {
		// The arrays are owned by the iteration engine, hence the copies.
		byte[] keyCopy = key.clone();
		byte[] valueCopy = value == null ? null : value.clone();
		synchronized (keysValues) {
			keysValues.add(keyCopy, valueCopy);
		}
	}
}
