package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base class for indexes that have a dynamic name */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements
		IProjectIndexWithDynamicName {

	/** {@link IProjectIndexWithDynamicName#setName(String)} */
	private String indexInstanceName;

	/** Constructor */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String indexInstanceName) {
		// No validation takes place; null is stored as given and getName then returns null.
		this.indexInstanceName = indexInstanceName;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return indexInstanceName;
	}
}
