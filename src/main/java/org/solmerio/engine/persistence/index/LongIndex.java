package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Base class for value indexes whose values are longs, stored as 8 bytes. */
public abstract class LongIndex extends ValueIndexBase<Long> {

	/** Constructor. */
	protected LongIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(Long value) {
		return ByteArrayUtils.longToByteArray(value);
	}

	/** {@inheritDoc} */
	@Override
	protected Long byteArrayToValue(byte[] bytes) {
		return ByteArrayUtils.byteArrayToLong(bytes);
	}
}
