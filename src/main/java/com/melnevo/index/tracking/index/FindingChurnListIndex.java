/*
 * Declares a project index, registered as finding-churn-list, that keeps one FindingChurnList per
 * commit and stores the values compressed. All storage logic comes from
 * CommitAssociationIndexBase.
 */
package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that holds a FindingChurnList for every commit.
 */
@Index(name = FindingChurnListIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Constructor. */
	public FindingChurnListIndex(IStore store) {
		// Reads and writes are done by the base class through this store.
		super(store);
	}
}
