package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Hidden index for the efficient access to the (aggregated) metric sources. */
@Index(name = HiddenMetricDirectoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class HiddenMetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "hidden-metrics-dir";

	/** Constructor. */
	public HiddenMetricDirectoryIndex(IStore store) {
		// Unlike MetricDirectoryIndex, this index has the fixed name INDEX_NAME; storage and
		// serialization come from the shared base.
		super(store);
	}

}
