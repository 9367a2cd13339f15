/*
 * Declares a project index, registered as finding-churn-count, that keeps one FindingChurnCount
 * per commit; all storage and lookup come from CommitAssociationIndexBase.
 */
package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that holds a FindingChurnCount for each commit.
 */
@Index(name = FindingChurnCountIndex.INDEX_NAME)
public class FindingChurnCountIndex extends CommitAssociationIndexBase<FindingChurnCount> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Constructor. */
	public FindingChurnCountIndex(IStore store) {
		// The base class does every read and write through this store.
		super(store);
	}
}
