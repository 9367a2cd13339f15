/*
 * Stores BaselineInfo values in the project index named "baselines", requesting the BACKUP and
 * NO_ROLLBACK storage options; all storage and serialization behaviour comes from
 * SerializationBasedValueIndexBase, and this class adds only the name.
 */
package org.solmerio.engine.index.baseline;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that manages baselines.
 */
@Index(name = BaselineIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class BaselineIndex extends SerializationBasedValueIndexBase<BaselineInfo>
		implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "baselines";

	/** Constructor. */
	public BaselineIndex(IStore store) {
		super(store);
	}
}
