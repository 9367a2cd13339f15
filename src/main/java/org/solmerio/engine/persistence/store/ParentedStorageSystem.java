package org.solmerio.engine.persistence.store;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Wrapper that directs access for cross-project mountable stores to the
 * parent storage.
 */
public class ParentedStorageSystem extends DelegatingStorageSystemBase {

	/** Parent storage. */
	private final IStorageSystem parentStorageSystem;

	/** Index schema. */
	private final IndexSchema indexSchema;

	/**
	 * Constructs a parented storage system.
	 * 
	 * @param storageSystem       own storage system
	 * @param parentStorageSystem parent storage for stores marked as cross-project
	 *                            mountable in the index schema
	 */
	public ParentedStorageSystem(IStorageSystem storageSystem, IStorageSystem parentStorageSystem,
			IndexSchema indexSchema) {
		super(storageSystem);
		// A missing parent fails here at construction, not later on the first open of a
		// cross-project mountable store.
		CCSMAssert.isNotNull(parentStorageSystem, "Parent storage system can't be null for parented storage system.");
		this.parentStorageSystem = parentStorageSystem;
		this.indexSchema = indexSchema;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Stores flagged CROSS_PROJECT_MOUNTABLE in the schema resolve to the parent's store. All
		// other names stay in the own storage system.
		if (indexSchema.getEntry(name).getStorageOptions().contains(EStorageOption.CROSS_PROJECT_MOUNTABLE)) {
			return parentStorageSystem.openStore(name);
		}
		return super.openStore(name);
	}

	/** Not supported in <em>any</em> configuration. */
	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

}
