/*
 * Returns the names of all partitions under which the target test has recorded executions. They
 * are read from the test execution index at the point in history chosen from the query, and the
 * list is serialized as the response.
 */
package com.melnevo.service.tests;

import java.util.List;

import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Lists all partitions for a test
 *
 */
@ASolmeRioService(id = "test-partitions", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class TestPartitionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read access to the current project is required before any index is opened.
		getPermissions().checkReadCurrentProject();

		// As in the other test services, the "t" parameter picks the point in history, through
		// `determineHistoryOption`.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				determineHistoryOption(query));

		UniformPath testUniformPath = query.getTargetAsUniformPath();

		// The partition names come back as the index produces them, with no filtering or sorting
		// here.
		List<String> partitions = testExecutionIndex.getPartitionsForTest(testUniformPath);
		return serializeObjectToHttp(partitions, query);
	}
}
