/*
 * Gathers execution data for one test. fetchData asks the tests-to-methods index which method keys
 * the test covered in the given partitions and when it last ran, then resolves those keys to
 * method infos. When showOnlyExecutedMethods is set, the covered infos stand in for both the whole
 * method set and the covered set. Otherwise every known method is loaded so that uncovered methods
 * also appear, and both sets go to DataRetrieverUtils.createUnassessedTestExecutionData with the
 * test's timestamp.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** {@link ITgaDataRetriever} dealing with changes in a single test */
public class SingleTestDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;

	private final CrossAnnotator crossAnnotator;

	private final UniformPath pathToTest;

	private final List<String> partitions;

	private final TestsToMethodsMapIndex testsToMethodsMapIndex;

	/**
	 * Picks between the two calls at the end of fetchData: covered methods only, or all methods.
	 */
	private final boolean showOnlyExecutedMethods;

	public SingleTestDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
								   UniformPath pathToTest, List<String> partitions,
								   TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods) {
		this.methodInfoIndex = methodInfoIndex;
		this.crossAnnotator = crossAnnotator;
		this.pathToTest = pathToTest;
		this.partitions = partitions;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// Each entry is a string key that is split back into a uniform path and region below.
		Set<String> methodsCoveredByTest = testsToMethodsMapIndex.getMethodsCoveredBy(pathToTest, partitions);

		// One timestamp for the whole test, shared by every method passed to the helper.
		long testTimestamp = testsToMethodsMapIndex.getLastTimestampOf(pathToTest, partitions);

		PairList<String, OffsetBasedRegion> methodKeys = methodsCoveredByTest.stream()
				.map(MethodInfoIndex::getUniformPathAndRegion)
				.collect(PairList.toPairList());

		// Copying into a HashSet drops duplicate infos before the sets are passed on.
		Set<AssociatedMethodInfo> methodInfosCoveredByTest = new HashSet<>(methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodKeys));

		if (showOnlyExecutedMethods) {
			// The covered methods are passed as all methods, so only covered methods are shown.
			return DataRetrieverUtils.createUnassessedTestExecutionData(methodInfosCoveredByTest, methodInfosCoveredByTest, testTimestamp, crossAnnotator);
		}

		// Fetch all methods so that methods not covered by the test are included as well.
		Set<AssociatedMethodInfo> allMethodInfos = new HashSet<>(methodInfoIndex.getMethodInfosForPathPrefix(""));

		// Same helper and argument order as the executed-only branch; only the first set differs.
		return DataRetrieverUtils.createUnassessedTestExecutionData(allMethodInfos, methodInfosCoveredByTest, testTimestamp, crossAnnotator);
	}
}
