/*
 * Returns the commit timestamps linked to one issue, as an HTTP response. It looks them up in the
 * project's repository-timestamp-by-issue index. The whole query target is handed to the index as
 * the issue key without parsing. This makes the index responsible for any format handling.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryTimestampIssueMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that returns all timestamps associated with a given issue.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the timestamps of commits associated with a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Long>", description = "The list of timestamps "
		+ "associated with the issue given as number after the slash.")
public class RepositoryTimestampByIssueService extends SolmeRioServiceBase {

	/** {@inheritDoc}. */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The index is opened anew on each request under the fixed name
		// repository-timestamp-by-issue.
		RepositoryTimestampIssueMappingIndex index = openIndexInProject("repository-timestamp-by-issue",
				RepositoryTimestampIssueMappingIndex.class, null);
		// The target string goes straight to getTimestampsForIssue. The method doc asks for a
		// number, but nothing here checks or converts it, so validation is left to the index.
		return serializeObjectToHttp(index.getTimestampsForIssue(query.getTarget()), query);
	}
}
