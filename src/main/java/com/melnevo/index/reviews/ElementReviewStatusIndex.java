package com.melnevo.index.reviews;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The element review status index stores the status of the last element review per uniform path.
 */
@Index(name = ElementReviewStatusIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ElementReviewStatusIndex extends LastChangeTrackingValueIndexBase<ElementReviewStatus> implements IProjectIndex {

	/**
	 * The name of the index.
	 */
	public static final String INDEX_NAME = "review-status";

	/** Constructor. */
	public ElementReviewStatusIndex(IStore store) {
		// Storage behaviour comes from the base class; the annotation makes this index branched,
		// so values differ per branch.
		super(store);
	}

}
