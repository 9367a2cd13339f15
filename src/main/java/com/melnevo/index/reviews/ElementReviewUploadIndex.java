package com.melnevo.index.reviews;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This element review upload index stores the entire uploaded data for all commits.
 */
@Index(name = ElementReviewUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ElementReviewUploadIndex extends CommitAssociatedExternalUploadIndexBase<ElementReviewCommit>
		implements IProjectIndex {

	/**
	 * The name of the upload raw store.
	 */
	public static final String INDEX_NAME = "element-review-uploads";

	/** Constructor. */
	public ElementReviewUploadIndex(IStore store) {
		// Branched, backed up, compressed and without rollback, so uploads persist across
		// rollbacks of analysis results.
		super(store);
	}

}
