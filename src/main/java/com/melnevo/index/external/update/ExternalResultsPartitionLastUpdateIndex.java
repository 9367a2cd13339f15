package com.melnevo.index.external.update;

import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index for the last update timestamps of all external analysis results
 * partitions.
 */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExternalResultsPartitionLastUpdateIndex extends LongIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	/** Creates an instance. */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		// The index is branched, so each branch keeps its own last-update timestamps.
		super(store);
	}

	/** Returns a map from external analysis partition ids to the timestamp they were last updated */
	public Map<String, Long> getPartitionToLastUpdateMap() throws StorageException {
		// Keys are partition ids and values the stored long timestamps; the map holds every entry
		// of the index on the current branch view.
		return getAllEntries().toMap();
	}

}
