/*
 * Returns the finding churn recorded for one commit, which is parsed from the query target, after
 * checking read permission on the current project. If an entry exists, the death commits of all
 * its findings are refreshed before serialization. A missing entry skips that step and is passed
 * to serializeObjectToHttp as is.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Controller that handles service calls for retrieving finding churn statistics per commit.
 */
@ASolmeRioService(id = "finding-churn-list/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Provides the findings churn (i.e. the list of added and deleted findings) for"
		+ " a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingChurnList", description = ""
		+ "Returns the findings churn for the timestamp specified after the slash in the URL.")
public class FindingChurnListService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);

		CommitDescriptor commit = parseCommit(query.getTarget());

		// The result is null when the index holds no churn for this commit.
		FindingChurnList churns = index.getEntry(commit);

		if (churns != null) {
			// The tracked index is read at the head of the commit's branch, not at the commit
			// itself, so death commits reflect that branch's latest state.
			HistoryAccessOption accessHead = HistoryAccessOption.readHead(commit.getBranchName());
			TrackedFindingsByIdIndex trackedIndex = openProjectIndex(TrackedFindingsByIdIndex.class, accessHead);
			trackedIndex.updateDeathCommits(churns.getAllFindings().values());
		}

		return serializeObjectToHttp(churns, query);
	}

}
