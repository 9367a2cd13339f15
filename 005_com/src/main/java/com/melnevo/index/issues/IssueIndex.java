package com.melnevo.index.issues;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index object for MelnevoIssue instances */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class IssueIndex extends LastChangeTrackingValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "issues";

	/** Constructor */
	public IssueIndex(IStore store) {
		super(store);
	}

}
