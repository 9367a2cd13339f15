package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index to store all issues in the system. It is used in the dashboard to display the names of individual issues.
 */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class IssueIndex extends IssueIndexBase<MelnevoIssue> {

	/** The index name */
	public static final String INDEX_NAME = "issues";

	/** Constructor */
	public IssueIndex(IStore store) {
		// Storage options come from the @Index annotation on this class. INDEX_NAME is also the
		// work item index of every bug tracker connector.
		super(store);
	}
}
