/*
 * Declares the project index registered as "pareto-list" that stores ParetoListDescriptor values
 * with compressed, backed-up, no-rollback storage. All reads and writes come from
 * LastChangeTrackingValueIndexBase.
 */
package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Holds the {@link ParetoListDescriptor}. */
@Index(name = ParetoListIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK})
public class ParetoListIndex extends LastChangeTrackingValueIndexBase<ParetoListDescriptor> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "pareto-list";

	/** Constructor. */
	public ParetoListIndex(IStore store) {
		// The base class receives the store and does all storage work, since this class defines no
		// other methods.
		super(store);
	}
}
