package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A dependency index. */
@Index(name = "(dynamic)", options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class DependencyListIndex extends DependencyIndexBase {

	/** Name of the dependency index. */
	public static final String DEPENDENCY_INDEX_NAME = "dependencies";
	/** Name of the inverse dependency index. */
	public static final String INVERSE_DEPENDENCY_INDEX_NAME = "inverse-dependencies";

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		// One class serves both the forward and inverse indexes; the dynamic name picks which of
		// the two constants applies.
		super(store);
	}
}
