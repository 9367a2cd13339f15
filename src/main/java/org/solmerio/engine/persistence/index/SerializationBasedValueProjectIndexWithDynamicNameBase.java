package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for project indexes with Java-serialized values whose name is set at run time (see
 * {@link IProjectIndexWithDynamicName}), so that one index class serves several indexes.
 */
public abstract class SerializationBasedValueProjectIndexWithDynamicNameBase<T extends Serializable>
		extends SerializationBasedValueIndexBase<T> implements IProjectIndexWithDynamicName {

	/** The name of this index instance (see {@link #setName(String)}). */
	private String indexInstanceName;

	/** Constructor. */
	protected SerializationBasedValueProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return indexInstanceName;
	}
}
