/*
 * Exposes finding churn counts as a project-scoped service. All query handling is inherited from
 * the commit-association base class, and this class only tells it which index to read.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.CommitAssociationIndexQueryServiceBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Controller that handles service calls for retrieving finding churn counts statistics.
 */
@ASolmeRioService(id = "finding-churn-count/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "This service provides access to the finding churn count.")
public class FindingChurnCountService extends CommitAssociationIndexQueryServiceBase<FindingChurnCount> {

	@Override
	protected FindingChurnCountIndex getIndex() throws StorageException {
		// The index is opened with no history access option, in the same way as the other project
		// indexes these services open.
		return openProjectIndex(FindingChurnCountIndex.class, null);
	}

}
