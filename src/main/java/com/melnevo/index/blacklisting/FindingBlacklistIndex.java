/*
 * Stores per branch, keyed by finding ID, the current blacklist info of each finding. The
 * persister writes and removes entries here unconditionally, and the merge processor resolves
 * conflicts by newer timestamp.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Index for blacklist information of findings. */
@Index(name = FindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FindingBlacklistIndex extends LastChangeTrackingValueIndexBase<FindingBlacklistInfo>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-blacklist";

	/**
	 * Create index.
	 */
	public FindingBlacklistIndex(IStore store) {
		// Value handling and last-change tracking come from the generic base class typed to
		// FindingBlacklistInfo.
		super(store);
	}

}
