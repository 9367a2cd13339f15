/*
 * Declares a store-backed index of Retrospective artifacts with compressed, backed-up, no-rollback
 * storage and marks it as a project index; the class adds only a constructor that hands the store
 * to the base class.
 */
package com.melnevo.index.quality_report.retrospective;

import com.melnevo.index.quality_report.QualityArtifactIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores {@link Retrospective}s. */
@Index(name = RetrospectiveIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class RetrospectiveIndex extends QualityArtifactIndexBase<Retrospective>
		implements IProjectIndex {

	// Also read by the @Index annotation, so changing it changes the name the index is registered
	// under.
	protected static final String INDEX_NAME = "retrospective-index";

	public RetrospectiveIndex(IStore store) {
		super(store);
	}

}
