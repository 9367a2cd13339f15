/*
 * Keeps the raw contents of binary files as byte arrays in a compressed, branched project index
 * named "binary-content", keyed by uniform path. Both conversion hooks of the value index base
 * return their argument unchanged, so no encoding step sits between the given and the stored
 * bytes.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the contents of binary files, keyed by uniform path. */
@Index(name = BinaryElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BinaryElementIndex extends ValueIndexBase<byte[]> implements IProjectIndex, IUniformPathKeyIndex<byte[]> {

	/** Index name. */
	public static final String INDEX_NAME = "binary-content";

	/** {@inheritDoc} */
	public BinaryElementIndex(IStore store) {
		// All storage behaviour comes from the value index base bound to this store.
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(byte[] value) {
		// The value already is a byte array, so it is returned as is.
		return value;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] byteArrayToValue(byte[] bytes) {
		// Mirrors valueToByteArray, so a write followed by a read yields the same bytes.
		return bytes;
	}
}
