package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing findings from analysis runs based on display deltas (i.e. not actual calculated files)
 *
 */
@Index(name = DerivedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DerivedFindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** Name for index. */
	public static final String INDEX_NAME = "derived-findings";

	/** Ctor. */
	public DerivedFindingsIndex(IStore store) {
		// All storage behaviour comes from FindingsIndexBase; only the index name differs from
		// FindingsIndex.
		super(store);
	}
}
