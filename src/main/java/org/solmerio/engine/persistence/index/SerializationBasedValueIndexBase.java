/*
 * Java serialization converts index values to and from bytes, so T can be any Serializable type;
 * ValueIndexBase hands both methods to its delegate index, which uses them for every value it
 * writes and reads.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Base class for value indexes whose values are stored with Java serialization. */
public abstract class SerializationBasedValueIndexBase<T extends Serializable> extends ValueIndexBase<T> {

	/** Constructor. */
	protected SerializationBasedValueIndexBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(T value) throws StorageException {
		return StorageUtils.serialize(value);
	}

	/** {@inheritDoc} */
	@Override
	protected T byteArrayToValue(byte[] bytes) throws StorageException {
		// Must stay the inverse of valueToByteArray, because the delegate index reads back exactly
		// the bytes written there.
		return StorageUtils.deserialize(bytes);
	}
}
