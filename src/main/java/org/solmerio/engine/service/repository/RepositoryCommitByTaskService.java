/*
 * Returns the commits that the project's commit-to-task mapping index links to one task. The task
 * is taken from the target after the slash, and the index result is serialized unchanged.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the timestamps of commits associated with a given task.
 * 
 */
@ASolmeRioService(id = "repository-commit-by-task", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the timestamps of commits associated with a given task.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of timestamps associated with the task given as number after the slash.")
public class RepositoryCommitByTaskService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The mapping index is opened with no history option.
		RepositoryCommitTaskMappingIndex index = openProjectIndex(RepositoryCommitTaskMappingIndex.class, null);
		// The target string is passed through as the task key without any parsing, and whatever
		// list the index returns is serialized as is.
		return serializeObjectToHttp(index.getCommitsForTask(query.getTarget()), query);
	}

}
