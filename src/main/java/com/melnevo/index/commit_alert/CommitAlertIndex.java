package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores per commit a list of alerts generated. See {@link CommitAlert} for more information on possible situations
 * which are transformed into alerts.
 */
@Index(name = CommitAlertIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** Unique name used for this index. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Full constructor. */
	public CommitAlertIndex(IStore store) {
		// Not branched, unlike the code ownership index: entries are keyed by commit only.
		super(store);
	}

}
