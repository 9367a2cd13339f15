package org.solmerio.engine.persistence.store.util;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Callback that collects the keys reported to it, converted to strings (see {@link StringUtils#bytesToString(byte[])}),
 * into the given collection (for a list: in the order in which they arrive).
 */
public class StringKeyCollectingCallback implements IKeyValueCallback {

	/** The collection the keys are added to. Access is synchronized on the collection. */
	private final Collection<String> keys;

	/** Constructor. */
	public StringKeyCollectingCallback(Collection<String> keys) {
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte @Nullable [] value) {
		String stringKey = StringUtils.bytesToString(key);
		synchronized (keys) {
			keys.add(stringKey);
		}
	}
}
