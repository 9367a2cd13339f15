package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index for the efficient access to the (aggregated) metric sources. */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class MetricDirectoryIndex extends MetricDirectoryIndexBase
		implements IProjectIndexWithDynamicName {

	/** The index name. */
	public static final String INDEX_NAME = "metrics-dir";

	/** The instance name of this index, according to dynamic index naming. */
	private String indexInstanceName;

	/**
	 * Constructor
	 */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String name) {
		// The name is assigned through dynamic index naming. Until it is set, getName returns
		// null.
		indexInstanceName = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return indexInstanceName;
	}

}
