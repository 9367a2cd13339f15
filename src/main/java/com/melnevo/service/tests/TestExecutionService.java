/*
 * Serves a GET request that returns one test execution record, found by the request target path
 * and the partition parameter in the project's test execution index. The index is read at the
 * point in history that `determineHistoryOption` picks from the query. `process` first rejects
 * requests that are not GET and callers without read access to the project. It then rejects an
 * empty target and passes the target, as a uniform path, and the partition to `elementGetQuery`.
 * That method opens the index, looks up the test and serializes it; a missing test becomes a
 * bad-request error.
 */
package com.melnevo.service.tests;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Query single test execution
 */
@ASolmeRioService(id = TestExecutionService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TestExecutionWithPartition", description = "Returns a single test execution object")
@ASolmeRioServiceParameterDocs({
		// The partition parameter reuses the name and description constants of
		// `TestHistoryService`, so both services document it the same way; unlike there, this
		// entry does not set required to true.
		@ASolmeRioServiceParameterDoc(name = TestHistoryService.PARTITION_PARAMETER_NAME, description = TestHistoryService.PARTITION_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
})
public class TestExecutionService extends SolmeRioServiceBase {

	/** Name of service. */
	public static final String SERVICE_NAME = "test-executions";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Anything but GET is refused here, before the permission check or any index is opened.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();

		// The partition is not checked for presence, so it may be null when it reaches `getTest`.
		String partition = query.getStringParameter(TestHistoryService.PARTITION_PARAMETER_NAME);

		EHttpMethod method = query.getMethod();
		String target = query.getTarget();

		// The target is checked as a string so that an empty target fails with a clear message
		// before it is converted to a uniform path.
		if (StringUtils.isEmpty(target)) {
			throw new BadRequestException(method + " requires a target and no target was set in request.");
		}

		return elementGetQuery(partition, query.getTargetAsUniformPath(), query);
	}

	/** Delivers the test execution for the element specified in the query. */
	private HttpResult elementGetQuery(String partition, UniformPath uniformPath, HttpQuery query) throws ServiceException, StorageException {
		// The history option decides at which point in the project history the index is read.
		TestExecutionIndex result = openProjectIndex(TestExecutionIndex.class, determineHistoryOption(query));
		TestExecutionWithPartition element = result.getTest(partition, uniformPath);

		// A test with no execution for this partition and path is reported as a bad request.
		if (element == null) {
			throw new BadRequestException("Resource for " + uniformPath + " doesn't exist.");

		}

		return serializeObjectToHttp(element, query);
	}

}
