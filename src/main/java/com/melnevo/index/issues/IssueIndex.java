package com.melnevo.index.issues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Index object for MelnevoIssue instances */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class IssueIndex extends LastChangeTrackingValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "issues";

	/** Constructor */
	public IssueIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the issue IDs of the given keys of this index's store (e.g. of a delta), in their order, leaving out the
	 * keys that hold no issue (such as the time of the last change).
	 */
	public List<String> removeHidden(List<String> keys) {
		List<String> issueIds = new ArrayList<>();
		for (String key : keys) {
			for (StorageKey publicKey : resolveToPublicKeys(Collections.singletonList(new StorageKey(key)))) {
				issueIds.add(publicKey.getAsString());
			}
		}
		return issueIds;
	}
}
