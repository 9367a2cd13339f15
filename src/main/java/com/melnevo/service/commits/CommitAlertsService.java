/*
 * Serves the alerts recorded for a list of commits. The base class reads the commits from the
 * request and looks up their entries, and this subclass only chooses the commit alert index that
 * answers them.
 */
package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/** Returns the alerts for a list of commits. */
@ASolmeRioService(id = "commit-alerts", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "This service provides access to the alerts.")
public class CommitAlertsService extends CommitAssociationIndexQueryServiceBase<CommitAlerts> {

	@Override
	protected ICommitAssociationIndex<CommitAlerts> getIndex() throws StorageException {
		// Opened anew on each getIndex call, which the base class makes once per getResults call.
		return openProjectIndex(CommitAlertIndex.class, null);
	}
}
