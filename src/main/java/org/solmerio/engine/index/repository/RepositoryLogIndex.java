package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for repository log entries
 */
@Index(name = RepositoryLogIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryLogIndex extends CommitAssociationIndexBase<RepositoryLogEntry> implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "repository-log";

	/**
	 * The author that is used for the initial commit associated with a repository
	 * import.
	 */
	public static final String INITIAL_COMMIT_AUTHOR = "Melnevo import";

	/** The message used for the initial commit. */
	public static final String INITIAL_COMMIT_MESSAGE = "Melnevo import";

	/** Constructor */
	public RepositoryLogIndex(IStore store) {
		// The store is used as given; the COMMIT_ISOLATED option on the annotation decides how
		// entries are kept per commit, not anything done in this class.
		super(store);
	}

}
