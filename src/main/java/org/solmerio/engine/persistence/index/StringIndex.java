package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for value indexes whose values are strings, stored as UTF-8 bytes. */
public abstract class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	protected StringIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(String value) {
		return StringUtils.stringToBytes(value);
	}

	/** {@inheritDoc} */
	@Override
	protected String byteArrayToValue(byte[] bytes) {
		return StringUtils.bytesToString(bytes);
	}
}
