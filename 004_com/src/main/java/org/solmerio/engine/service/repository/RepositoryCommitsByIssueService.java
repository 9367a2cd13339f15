/*
 * Returns the commits that the project's commit-to-issue mapping index links to one issue,
 * serialized into the HTTP result.
 */
package org.solmerio.engine.service.repository;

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
 * Service to get commits for a given issue.
 */
@ASolmeRioService(id = "repository-commit-by-issue", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the commits associated with a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of commits associated with the issue specified after the slash.")
public class RepositoryCommitsByIssueService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		RepositoryCommitIssueMappingIndex index = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);

		// The issue id is the query target, taken as given with no trimming or check before the
		// lookup.
		String issueId = query.getTarget();
		// emptyIfNull turns a null lookup result into an empty collection, so an issue with no
		// mapped commits gives an empty list rather than null.
		return serializeObjectToHttp(
				CollectionUtils.emptyIfNull(index.getCommitsForIssue(issueId)), query);
	}

}
