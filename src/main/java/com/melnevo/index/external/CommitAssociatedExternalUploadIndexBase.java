package com.melnevo.index.external;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for external upload indexes whose commit information belongs to a commit (and thus
 * knows its commit and timestamp), e.g. external analysis results, pre-commit uploads, finding
 * blacklist changes or review uploads.
 *
 * @param <COMMIT>
 *            the type of the stored commit information
 */
public abstract class CommitAssociatedExternalUploadIndexBase<COMMIT extends CommitAssociatedObjectBase>
		extends ExternalUploadIndexBase<COMMIT> implements IProjectIndex {

	/** Constructor. */
	protected CommitAssociatedExternalUploadIndexBase(IStore store) {
		super(store);
	}
}
