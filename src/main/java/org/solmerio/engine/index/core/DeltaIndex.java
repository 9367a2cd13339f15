package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index used for storing project deltas for entries of type
 * {@link KeyDelta}.
 */
@Index(name = DeltaIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class DeltaIndex extends SerializationBasedValueIndexBase<KeyDelta> implements IGlobalIndex {

	/** Name of index. */
	public static final String INDEX_NAME = "delta";

	/**
	 * Constructor.
	 */
	public DeltaIndex(IStore store) {
		// Values are single KeyDelta objects; the Index annotation stores them compressed.
		super(store);
	}
}
