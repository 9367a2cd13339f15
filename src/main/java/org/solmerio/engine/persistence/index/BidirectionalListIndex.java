/*
 * Binds the general bidirectional key/value index to Serializable, Comparable keys and values,
 * using the forSerializable serializer for keys, values and both list types.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;

public class BidirectionalListIndex<K extends Serializable & Comparable<K>, V extends Serializable & Comparable<V>>
		extends BidirectionalListIndexBase<K, V> {

	public BidirectionalListIndex(IStore store) {
		super(store, ISerializer.forSerializable(), ISerializer.forSerializable(), ISerializer.forSerializable(),
				ISerializer.forSerializable());
	}

}
