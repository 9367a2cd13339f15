package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Store that compresses the values it writes to the wrapped store and decompresses the values it reads, as stores with
 * the {@link org.solmerio.engine.persistence.index.schema.EStorageOption#COMPRESSED} option keep them. Keys are stored
 * unchanged. Values are compressed with {@link LZ4Utils}; subclasses may use another compression (e.g. for data
 * written by older versions).
 */
public class CompressingStore extends AbstractValueTransformingStore {

	/** Constructor. */
	public CompressingStore(IStore store) {
		super(store);
	}

	/** Compresses the given value. */
	@Override
	protected byte[] applyTransformation(byte[] value) throws StorageException {
		return LZ4Utils.compress(value);
	}

	/** Decompresses the given value; {@code null} (no value) stays {@code null}. */
	@Override
	protected byte[] reverseTransformation(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		try {
			return LZ4Utils.decompress(value);
		} catch (RuntimeException e) {
			throw new StorageException("Stored value is no valid LZ4 compression", e);
		}
	}
}
