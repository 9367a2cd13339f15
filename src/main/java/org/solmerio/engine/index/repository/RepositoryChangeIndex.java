package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Repository change index.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMMIT_ISOLATED })
public class RepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** Name of this index. */
	public static final String INDEX_NAME = "single-repositorychanges";

	/**
	 * This is the repository identifier used for the fake jobs containing only an external analysis
	 * upload
	 */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/**
	 * This is the repository identifier used for the fake jobs containing only a blacklist upload
	 */
	public static final String BLACKLIST_COMMITS_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";

	/** The name of this index instance */
	private String indexInstanceName;

	/** Construct with store */
	public RepositoryChangeIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		// Stays null until setName is called, so the instance name must be set before the index is
		// used by name.
		return indexInstanceName;
	}

	@Override
	public void setName(String indexInstanceName) {
		// Each instance is named separately, so one class can back several stored repository
		// change indexes.
		this.indexInstanceName = indexInstanceName;

	}
}
