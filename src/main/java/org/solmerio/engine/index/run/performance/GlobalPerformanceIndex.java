package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index to store performance metrics for processes that produce/consume global
 * data.
 */
@Index(name = "performance", options = EStorageOption.COMPRESSED)
public class GlobalPerformanceIndex extends PerformanceIndexBase implements IGlobalIndex {

	/** Constructor. */
	public GlobalPerformanceIndex(IStore store) {
		// Shares key layout and aggregation logic with the project index; this one holds data of
		// processes that produce or consume global data.
		super(store);
	}
}
