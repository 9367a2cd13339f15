package com.melnevo.index.tracking.index;

import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Capture information for all findings that changed between a particular revision associated with a commit. */
@Index(name = FindingChurnListIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {

	/** Name of segment. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Constructor. */
	public FindingChurnListIndex(IStore store) {
		// The index stores its entries per commit through the base class, and the annotation makes
		// its storage compressed under the name "finding-churn-list".
		super(store);
	}
}
