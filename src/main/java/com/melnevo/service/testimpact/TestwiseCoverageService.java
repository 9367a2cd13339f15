/*
 * Returns the tests that cover one method, where the method is given by the target path and its
 * start and end character offsets. process checks that both offsets are present and builds a
 * MethodLocation from them. It then queries the tests-to-methods index at the requested timestamp
 * plus 100 ms on the same branch. getAllCoveringTestsForMethodGrouped groups the covering tests
 * into a map from partition to test uniform path strings, and serializes null when the index has
 * no data for the method.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Returns the tests executing a given method */
@ASolmeRioService(id = TestwiseCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the tests executing a given method. " +
		"This may return null if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PartitionedTestList", description = "Returns a map from partitions to test uniform paths")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = "startOffset", description = "The character-based offset in file on which the method starts " +
				"(at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = "endOffset", description = "The character-based offset in file on which the method ends " +
				"(at the specified time).", required = true)
})
public class TestwiseCoverageService extends AnalysisAwareQueryBasedCachingService {

	/** The name of the service */
	public static final String SERVICE_NAME = "testwise-coverage";

	static final String START_OFFSET_PARAMETER_NAME = "startOffset";
	static final String END_OFFSET_PARAMETER_NAME = "endOffset";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// A default of -1 marks a missing parameter, so an offset passed explicitly as -1 is also
		// rejected as a bad request.
		int startOffset = query.getIntParameter(START_OFFSET_PARAMETER_NAME, -1);
		int endOffset = query.getIntParameter(END_OFFSET_PARAMETER_NAME, -1);
		if (startOffset == -1 || endOffset == -1) {
			throw new BadRequestException("startOffset and endOffset must be set!");
		}

		UniformPath uniformPath = query.getTargetAsUniformPath();
		// The offsets must match the method region as stored at the requested time, since they
		// form the lookup key together with the path.
		MethodLocation methodLocation = new MethodLocation(uniformPath,
				new OffsetBasedRegion(startOffset, endOffset));
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// For example, timestamp 5000 is queried as 5100.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
				historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100);

		PartitionedTestList partitionedTestList = getAllCoveringTestsForMethodGrouped(methodLocation,
				historyAccessOptionPlus100ms);

		return serializeObjectToHttp(partitionedTestList, query);
	}

	private PartitionedTestList getAllCoveringTestsForMethodGrouped(MethodLocation method,
																	HistoryAccessOption historyAccessOption)
			throws StorageException {

		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);
		List<PartitionAndTest> tests = coverageIndex.getTestsCoveringMethod(method);

		// A null list from the index passes through as a null result rather than an empty map.
		if (tests == null) {
			return null;
		}

		PartitionedTestList testPathsByPartition = new PartitionedTestList();
		// Tests keep the index's order within each partition. For example, [(p1, a), (p2, b), (p1,
		// c)] gives {p1: [a, c], p2: [b]}.
		for (PartitionAndTest test : tests) {
			testPathsByPartition.computeIfAbsent(test.getPartition(), (key) -> new ArrayList<>())
					.add(test.getUniformPathAsString());
		}

		return testPathsByPartition;
	}

	// Named map type that matches the "PartitionedTestList" return value given in the service
	// documentation.
	static class PartitionedTestList extends HashMap<String, List<String>> {
	}
}
