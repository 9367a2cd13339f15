/*
 * Builds UnassessedTestGapData from method infos. Each method gets its location, its creation and
 * change timestamps, a last-tested timestamp, its name, and whether cross-annotated projects
 * executed it. The path retrievers call the first method after reading method infos and test infos
 * from their indexes. A last-tested value of -1 marks a method with no known test execution.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

class DataRetrieverUtils {

    /**
     * Creates the test gap data from all created and changed methods and test information.
     */
    public static UnassessedTestGapData createUnassessedTestGapData(List<AssociatedMethodInfo> allMethodsInfos,
                                                                    List<AssociatedMethodTimestamp> testInfos,
                                                                    CrossAnnotator crossAnnotator) throws StorageException {
        // For a faster lookup create a map from uniformPath+region -> to testInfos
        ListMap<String, AssociatedMethodTimestamp> testInfoByMethodLocation = new ListMap<>();
        // Keys combine uniform path and region, so several test infos for the same method gather
        // in one list. Each method then needs a single lookup instead of a scan over all test
        // infos.
        for (AssociatedMethodTimestamp testInfo : testInfos) {
            testInfoByMethodLocation.add(MethodInfoIndex
                    .makeKeyFromPathAndRegion(testInfo.getUniformPath(), testInfo.getAssociatedRegion()), testInfo);
        }

        UnassessedTestGapData result = new UnassessedTestGapData();
        for (AssociatedMethodInfo methodInfo : allMethodsInfos) {
            List<AssociatedMethodTimestamp> correspondingTestInfos = testInfoByMethodLocation
                    .getCollection(MethodInfoIndex
                            .makeKeyFromPathAndRegion(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion()));
            // Without matching test infos the method stays at -1. Otherwise the newest timestamp
            // wins, so test infos at 100 and 250 give 250.
            long lastTestedTimestamp = -1;
            if (correspondingTestInfos != null) {
                lastTestedTimestamp = correspondingTestInfos.stream()
                        .mapToLong(AssociatedMethodTimestamp::getTimestamp).max().orElse(-1);
            }

            MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
                    methodInfo.getAssociatedRegion());
            // isExecutedByCrossAnnotation returns false at once when no execution indexes are
            // configured. Otherwise it walks the method's predecessors in storage, so it can throw
            // StorageException for any method.
            UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(methodLocation,
                    methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
                    crossAnnotator.isExecutedByCrossAnnotation(methodInfo),
                    methodInfo.getMethodName());
            result.addMethod(methodData);
        }
        return result;
    }

    /**
     * Creates a UnassessedTestGapData by marking all methods in allMethods with the given timestamp, if they are included in methodsExecutedByTest.
     */
    public static UnassessedTestGapData createUnassessedTestExecutionData(Set<AssociatedMethodInfo> allMethods,
                                                                          Set<AssociatedMethodInfo> methodsExecutedByTest, long testTimestamp, CrossAnnotator crossAnnotator) throws StorageException {
        UnassessedTestGapData result = new UnassessedTestGapData();
        for (AssociatedMethodInfo methodInfo : allMethods) {
            long lastTestedTimestamp = -1;
            // Membership uses the set's equality for AssociatedMethodInfo, and every executed
            // method gets the same single timestamp. With testTimestamp 500, an executed method
            // records 500 and any other method records -1.
            if (methodsExecutedByTest.contains(methodInfo)) {
                lastTestedTimestamp = testTimestamp;
            }

            MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
                    methodInfo.getAssociatedRegion());
            UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(methodLocation,
                    methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
                    crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName());
            result.addMethod(methodData);
        }
        return result;
    }
}
