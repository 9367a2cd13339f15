package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/** Utility methods for {@link DataRetrieverService} implementations */
class DataRetrieverUtils {

	/**
	 * Creates an {@link UnassessedTestGapData} object from the given method and test info lists.
	 * The returned instance satisfies all input data conditions described in {@link DataRetrieverService}
	 *
	 * @param allMethodsInfos the list of all methods in the baseline and the target timestamps. Versions of the same
	 *                        method in both timestamps must be identical (i.e. same start and complete cursors). This
	 *                        list must be modifiable: trivial methods will be removed.
	 * @param testInfos       list of test execution traces. Must contain the entire relevant time range.
	 *                        List is not modified by this function
	 * @param crossAnnotator  cross annotator for test artifacts. May be {@link CrossAnnotator#NO_CROSS_ANNOTATION}
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(List<AssociatedMethodInfo> allMethodsInfos,
																	List<AssociatedMethodTimestamp> testInfos,
																	CrossAnnotator crossAnnotator) throws StorageException {

		// Test traces are grouped by the same path-and-region key that is later used to look up
		// each method, so the two sides match only when both use that key.
		ListMap<String, AssociatedMethodTimestamp> testInfoByMethodLocation = new ListMap<>();
		// Trivial methods are removed from the caller's list itself, which is why this list must
		// be modifiable.
		allMethodsInfos.removeIf(MethodInfo::isTrivial);

		for (AssociatedMethodTimestamp testInfo : testInfos) {
			testInfoByMethodLocation.add(MethodInfoIndex
					.makeKeyFromPathAndRegion(testInfo.getUniformPath(), testInfo.getAssociatedRegion()), testInfo);
		}

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : allMethodsInfos) {

			List<AssociatedMethodTimestamp> correspondingTestInfos = testInfoByMethodLocation.getCollection
					(MethodInfoIndex.makeKeyFromPathAndRegion(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion()));

			// -1 marks a method that was never tested. It is kept when no trace matches the
			// method's key, or when the matching list is empty.
			long lastTestedTimestamp = -1;
			if (correspondingTestInfos != null) {
				// Only the latest trace counts. For example, traces at 100 and 250 for one method
				// give 250.
				lastTestedTimestamp = correspondingTestInfos.stream().mapToLong(AssociatedMethodTimestamp::getTimestamp)
						.max().orElse(-1);
			}

			MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion());
			UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(
					methodLocation, methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(),
					lastTestedTimestamp, crossAnnotator.isExecutedByCrossAnnotation(methodInfo),
					methodInfo.getMethodName());
			result.addMethod(methodData);
		}

		return result;
	}

	/**
	 * Creates {@link UnassessedTestGapData} from the given executed methods, considering the list of all known methods
	 * in the timeframe asked for by the test gap service.
	 */
	public static UnassessedTestGapData createUnassessedTestExecutionData(Set<AssociatedMethodInfo> allMethods,
																		  Set<AssociatedMethodInfo> methodsExecutedByTest,
																		  long testTimestamp,
																		  CrossAnnotator crossAnnotator)
			throws StorageException {
		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : allMethods) {
			// As above, -1 means the method was not run by this test. Methods are matched by set
			// membership, so this relies on AssociatedMethodInfo equality.
			long lastTestedTimestamp = -1;
			if (methodsExecutedByTest.contains(methodInfo)) {
				// Every method executed by the test gets the same single test timestamp, unlike
				// the per-method maximum in createUnassessedTestGapData.
				lastTestedTimestamp = testTimestamp;
			}
			MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion());
			UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(
					methodLocation, methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(),
					lastTestedTimestamp, crossAnnotator.isExecutedByCrossAnnotation(methodInfo),
					methodInfo.getMethodName());
			result.addMethod(methodData);
		}
		return result;
	}

}
