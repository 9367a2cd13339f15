package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index to store performance metrics for project specific processes. The index
 * is a {@link IProjectIndex}.
 */
@Index(name = "performance", options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		// NO_ROLLBACK is set only for the project index, unlike the global one.
		super(store);
	}
}
