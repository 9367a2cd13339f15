package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index storing calculated findings in a PCM {@link IStore}. */
@Index(name = FindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** Name for index. */
	public static final String INDEX_NAME = "findings";

	/** Ctor. */
	public FindingsIndex(IStore store) {
		// Same storage as DerivedFindingsIndex; only the index name differs.
		super(store);
	}
}
