/*
 * Fills in the covered methods of each given test from stored coverage data, so that
 * PrioritizableTest's coverage counts and additionally covered set can be read afterwards. The
 * retriever returns one set of method index keys per test, which is paired with the test at the
 * same position and decoded into method locations.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Loads the methods covered by a {@link PrioritizableTest} into the field of the {@link PrioritizableTest}. */
public class LoadCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {

	public LoadCoveredMethodsStep(TiaDataRetriever dataRetriever, ILogger logger) {
		super(dataRetriever, logger);
	}

	@Override
	public void execute(Set<PrioritizableTest> tests) throws StorageException {
		Collection<Set<String>> coveredMethodInfoKeysPerTest = dataRetriever.getCoveredMethodsPerTest(tests);
		CollectionUtils.forEach(tests, coveredMethodInfoKeysPerTest, (test, methodInfoKeys) -> {
			Set<MethodLocation> coveredMethodInfos = methodInfoKeys.stream()
					.map(MethodLocation::fromIndexKey)
					.collect(Collectors.toSet());
			// Also resets the test's additionally covered methods to its full coverage, discarding
			// earlier retain calls.
			test.setCoveredMethods(coveredMethodInfos);
		});
	}
}
