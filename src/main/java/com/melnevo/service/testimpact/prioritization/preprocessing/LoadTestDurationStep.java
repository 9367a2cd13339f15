/*
 * Sets each given test's duration from its last execution, with one retriever query per partition.
 * The tests' uniform paths are looked up, and each returned execution is paired with the test at
 * the same position. Tests without an execution keep an unset duration, so getDurationInMs later
 * returns the caller's fallback value.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Loads the execution duration of all the {@link PrioritizableTest}s. */
public class LoadTestDurationStep extends TestPrioritizationPreprocessingStepBase {

	public LoadTestDurationStep(TiaDataRetriever dataRetriever, ILogger logger) {
		super(dataRetriever, logger);
	}

	@Override
	public void execute(Set<PrioritizableTest> testSet) throws StorageException {
		// Executions are fetched per partition, so tests are grouped by partition first.
		Map<String, List<PrioritizableTest>> testsByPartition = testSet.stream()
				.collect(Collectors.groupingBy(PrioritizableTest::getPartition));
		for (String partition : testsByPartition.keySet()) {
			List<PrioritizableTest> testsOfPartition = testsByPartition.get(partition);
			List<UniformPath> testUniformPaths = CollectionUtils.map(testsOfPartition, PrioritizableTest::toUniformPath);
			List<TestExecutionWithPartition> testExecutionValues = dataRetriever.getTestExecutions(partition,
					testUniformPaths);
			CollectionUtils.forEach(testsOfPartition, testExecutionValues, (testDetails, testExecutionWithPartition) -> {
				// A null entry means no execution was found for that test; skipping it keeps the
				// duration unset rather than zero.
				if (testExecutionWithPartition != null) {
					testDetails.setDurationInMs((long) testExecutionWithPartition.getTestExecution().getDurationMillis());
				}
			});
		}
	}
}
