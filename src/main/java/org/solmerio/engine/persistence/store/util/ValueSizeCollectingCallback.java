/*
 * Records each key's value size in bytes in a concurrent map as the key-value callback fires, and
 * hands the collected sizes out through an unmodifiable map type.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class ValueSizeCollectingCallback implements IKeyValueCallback {

	private final Map<ByteArrayWrapper, Integer> valueSizes = new ConcurrentHashMap<>();

	@Override
	public void callback(byte[] key, byte[] value) {
		// A null value is stored as size 0, the same as an empty array; a repeated key overwrites
		// the earlier size.
		if (value == null) {
			valueSizes.put(new ByteArrayWrapper(key), 0);
		} else {
			valueSizes.put(new ByteArrayWrapper(key), value.length);
		}
	}

	public UnmodifiableMap<ByteArrayWrapper, Integer> getValueSizes() {
		return CollectionUtils.asUnmodifiable(valueSizes);
	}
}
