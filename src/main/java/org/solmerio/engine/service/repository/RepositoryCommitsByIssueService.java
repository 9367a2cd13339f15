/*
 * Returns the commits linked to one issue, taken from the target after the slash. The issue
 * history index is checked first so that an unknown id fails. The commits are then read from the
 * commit-to-issue mapping index.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the commits associated with a given issue.
 *
 */
@ASolmeRioService(id = "repository-commit-by-issue", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Returns the commits associated with a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of commits associated with the issue specified after the slash.")
public class RepositoryCommitsByIssueService extends SolmeRioServiceBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult process(HttpQuery query) throws StorageException {
        String issueId = query.getTarget();

        // The issue index is used only to check that the id exists; none of its data goes into the
        // result.
        IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
        if (issueHistoryIndex.getById(issueId) == null) {
            // An unknown id ends the request with an IllegalArgumentException before the mapping
            // index is opened.
            throw new IllegalArgumentException("Unknown issue with id '" + issueId + "'.");
        }

        RepositoryCommitIssueMappingIndex commitToIssueMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
        // emptyIfNull makes a known issue with no mapped commits serialize as an empty list
        // instead of null.
        return serializeObjectToHttp(CollectionUtils.emptyIfNull(commitToIssueMappingIndex.getCommitsForIssue(issueId)), query);
    }
}
