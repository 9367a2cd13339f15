/*
 * Returns the parsed stacktrace of a failed test execution, found by test uniform path and
 * partition at the requested time. After the read permission check and the GET check, the test is
 * looked up in the test execution index. Its failure message is then parsed, and file references
 * are resolved through the path lookup index. An unknown test, a test without a message and an
 * unparseable message each yield a serialized null rather than an error; a parse failure is logged
 * as well.
 */
package com.melnevo.service.testimpact;

import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.stacktrace.StacktraceParserFacade;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * <p>
 * Parses a stacktrace.
 * </p>
 */
@ASolmeRioService(id = StacktraceService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to retrieve stacktraces observed at failed test executions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Parses the stacktrace for the test execution at a given uniform path.", returnValue = "A Stacktrace object if the observed failure message could be parsed, null if no failure message is available for the given uniform path or if the failure message could not be parsed.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = StacktraceService.PARTITION_PARAMETER_NAME, description = StacktraceService.PARTITION_PARAMETER_DESCRIPTION, required = true),
		})
public class StacktraceService extends SolmeRioServiceBase {

	public static final String SERVICE_NAME = "stacktrace";

	// Used both in the parameter documentation and when reading the query, so the documented name
	// and the parsed name cannot drift apart.
	public static final String PARTITION_PARAMETER_NAME = "partition";
	public static final String PARTITION_PARAMETER_DESCRIPTION = "This parameter Must be set to the partition in which the test was uploaded.";

	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {

		// The permission check runs first, so a caller without read access gets nothing, not even
		// the method check result.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);

		UniformPath uniformPath = query.getTargetAsUniformPath();
		// The same history option is used for both indexes, so the test lookup and the path
		// resolution see one point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);

		String partition = query.getStringParameter(PARTITION_PARAMETER_NAME);
		// The partition narrows the lookup because one uniform path can have executions uploaded
		// to several partitions.
		TestExecutionWithPartition test = testExecutionIndex.getTest(partition, uniformPath);
		if (test == null) {
			return serializeObjectToHttp(null, query);
		}

		// The message is optional; a test with no message has nothing to parse, and the result is
		// null.
		Optional<String> failureMessage = test.getTestExecution().getMessage();
		if (!failureMessage.isPresent()) {
			return serializeObjectToHttp(null, query);
		}

		// The path lookup index is opened only once a message exists, which avoids the extra index
		// open on the null paths.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		try {
			Stacktrace stacktrace = StacktraceParserFacade.parseStacktraceWithUniformPath(failureMessage.get(),
					pathLookupIndex);
			return serializeObjectToHttp(stacktrace, query);
		} catch (StacktraceParser.StacktraceParserException e) {
			getLogger().error("Could not parse the stacktrace for the test execution at " + uniformPath + ".", e);
			return serializeObjectToHttp(null, query);
		}
	}

}
