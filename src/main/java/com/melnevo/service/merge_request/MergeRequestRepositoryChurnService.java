/*
 * Lists the repository log entries for the source-side commits of a merge request. The commits are
 * taken from the ancestorsOfSource recorded in the base class's merge-base info. They are ordered
 * by commit timestamp and handed to the shared repository churn helper. That helper is given the
 * query, permissions, user and both storage systems, and its result is serialized directly. The
 * query parameters it accepts are the ones documented for RepositoryLogFilter.
 */
package com.melnevo.service.merge_request;

import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.findings.RepositoryChurnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Provides the repository log for the source code base of a merge request. */
@ASolmeRioService(
        id = MergeRequestRepositoryChurnService.SERVICE_NAME,
        type = ESolmeRioServiceType.WEB_UI,
        scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Returns the repository log entries .")
@ASolmeRioServiceMethodDoc(
        method = EHttpMethod.GET,
        returnValue = "FindingDelta",
        description = "Returns a FindingDelta object containing the added/deleted findings.")
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = RepositoryLogFilter.class)
public class MergeRequestRepositoryChurnService extends DirectedCommitDeltaServiceBase {

    /** The name of this service. */
    static final String SERVICE_NAME = "merge-request-repository-churn";

    /** {@inheritDoc} */
    @Override
    protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
            throws StorageException, ServiceException {
        // Copying into a new list lets it be sorted without reordering the list held by the
        // merge-base info.
        List<CommitDescriptor> relevantCommits = new ArrayList<>(getMergeBaseInfo().ancestorsOfSource);
        // The commits are put in timestamp order before the handoff, so the helper receives them
        // in a stable, time-based sequence.
        Collections.sort(relevantCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

        // Looking up the log entries, filtering by the query and handling permissions are left to
        // the helper. This method only supplies the commit list and the request context.
        return serializeObjectToHttp(
                RepositoryChurnService.getRepositoryLogEntriesForCommits(
                        query,
                        relevantCommits,
                        getPermissions(),
                        getUser(),
                        getProjectStorageSystem(),
                        getGlobalStorageSystem()),
                query);
    }
}
