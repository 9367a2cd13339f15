/*
 * Walks back through the execution history of one test, given by the target path and a required
 * partition. It starts at the commit parsed from "t" and reads the test's execution from the test
 * execution index at that timestamp. It then follows each record's predecessor timestamp to the
 * previous record, always on the branch of that commit. The walk stops at a zero timestamp, at a
 * timestamp with no record, or after 20 records, so the list runs from newest to oldest. The list
 * and the commit are wrapped in `TestHistoryWrapper`, which adds a count per result and a
 * result-to-color map, and the wrapper is serialized; an empty list becomes a bad-request error.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to evaluate the history of tests based on {@link TestExecutionIndex}
 * objects.
 */
@ASolmeRioService(id = "test-history", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceParameterDocs({
		// Unlike the single execution service, this service marks the partition as required.
		@ASolmeRioServiceParameterDoc(name = TestHistoryService.PARTITION_PARAMETER_NAME, description = TestHistoryService.PARTITION_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description =
				"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")})
public class TestHistoryService extends SolmeRioServiceBase {

	/** Request parameter name for the test partition. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** Description for the partition parameter. */
	public static final String PARTITION_PARAMETER_DESCRIPTION =
			"This parameter Must be set to the partition in which the test was uploaded.";

	/**
	 * Maximum number of test executions that will be returned in a single
	 * query.
	 */
	private static final int MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN = 20;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		UniformPath uniformPath = query.getTargetAsUniformPath();
		// The parsed commit supplies both the starting timestamp and the branch name that every
		// later lookup in the loop reuses.
		CommitDescriptor commit = parseCommit(query.getStringParameter("t"));
		String partition = query.getStringParameter(PARTITION_PARAMETER_NAME);
		List<TestExecutionWithPartition> result = new ArrayList<>();

		long timestamp = commit.getTimestamp();

		// A timestamp of 0 ends the chain. For example, if the first record's predecessor
		// timestamp is 0, exactly one entry is returned; a chain of 30 linked records is cut off
		// after 20.
		while (timestamp != 0 && result.size() < MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN) {

			// The index is opened again for each timestamp, so each step reads the branch as it
			// was at that point rather than at the starting commit.
			TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(),
							timestamp));

			TestExecutionWithPartition testExecutionInfo = testExecutionIndex.getTest(partition,
					uniformPath);

			// A timestamp with no record for this test ends the walk, and the records collected so
			// far are still returned.
			if (testExecutionInfo == null) {
				break;
			}

			result.add(testExecutionInfo);

			// The predecessor timestamp links each record to the one before it, and it becomes the
			// read point for the next pass.
			timestamp = testExecutionInfo.getPredecessorTimestamp();
		}

		// The list is empty only if the very first lookup found nothing or the commit's timestamp
		// was already 0.
		if (result.isEmpty()) {
			throw new BadRequestException("No test execution found for the given parameters.");
		}

		// The requested commit is passed along as the newest end of the chain that was walked.
		return serializeObjectToHttp(new TestHistoryWrapper(result, commit), query);
	}

	/**
	 * Wrapper class for the test history and its related meta info like the
	 * summary of the test.
	 */
	@ExportToJavaScript
	private static class TestHistoryWrapper {

		/** Summary of test execution results for this test. */
		@JsonProperty("testResultSummary")
		private final CounterSet<ETestExecutionResult> testResultSummary = new CounterSet();
		/** List of test executions that constitute the test history. */
		@JsonProperty("testHistory")
		private final List<TestExecutionWithPartition> testHistory;
		/** Commit descriptor that represents the end of the commit chain. */
		@JsonProperty("endCommit")
		private final CommitDescriptor endCommit;
		/** Mapping from the possible test results to a color. */
		@JsonProperty("resultToColorMap")
		private final Map<ETestExecutionResult, String> resultToColorMap =
				new HashMap<>();

		/** Constructor. */
		public TestHistoryWrapper(List<TestExecutionWithPartition> testHistory, CommitDescriptor endCommit) {
			// The list is stored as given, not copied, and it is serialized under "testHistory".
			this.testHistory = testHistory;
			this.endCommit = endCommit;

			initializeColorMap();

			// Every result value is first added with a count of zero, so results that never occur
			// still show up in the summary. For example, three passed runs and one failure give
			// PASSED 3, FAILURE 1 and 0 for the rest.
			testResultSummary.incAll(Arrays.asList(ETestExecutionResult.values()), 0);
			for (TestExecutionWithPartition testExecution : testHistory) {
				// Each execution adds one to the count of its own result.
				testResultSummary.inc(testExecution.getTestExecution().getResult());
			}
		}

		/** Initializes the color map. */
		private void initializeColorMap() {
			// IGNORED and SKIPPED share yellow, and ERROR and FAILURE share red; a result not put
			// here has no entry in the map.
			resultToColorMap.put(ETestExecutionResult.PASSED, "green");
			resultToColorMap.put(ETestExecutionResult.IGNORED, "yellow");
			resultToColorMap.put(ETestExecutionResult.SKIPPED, "yellow");
			resultToColorMap.put(ETestExecutionResult.ERROR, "red");
			resultToColorMap.put(ETestExecutionResult.FAILURE, "red");
		}
	}
}
