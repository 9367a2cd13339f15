package org.solmerio.engine.persistence.store.util;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Callback that collects (copies of) the keys reported to it into the given collection (for a list: in the order in
 * which they arrive).
 */
@ThreadSafe
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The collection the keys are added to. Access is synchronized on the collection. */
	private final Collection<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(Collection<byte[]> keys) {
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte @Nullable [] value) {
		// The key array is owned by the iteration engine, hence the copy.
		byte[] keyCopy = key.clone();
		synchronized (keys) {
			keys.add(keyCopy);
		}
	}
}
