/*
 * Collects test gap data for the methods changed in one issue. fetchData reads a map from method
 * location to that method's last change timestamp in the issue. createUnassessedData loads method
 * infos and last-tested infos for exactly those locations and combines them through
 * DataRetrieverUtils. fixLastChangeTimestamp then swaps each method's last change timestamp for
 * the one from the issue map. All state is final and set in the constructors, so one instance can
 * call fetchData repeatedly against the same indexes.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** {@link ITgaDataRetriever} dealing with changes in a single issue */
public class SingleIssueDataRetriever implements ITgaDataRetriever {

	/**
	 * Source of the location-to-timestamp map for an issue id; its keys decide which methods
	 * appear in the result.
	 */
	private final MethodIssueIndex methodIssueIndex;

	private final String issueId;

	/**
	 * Partitions whose test results count when last-tested infos are looked up.
	 */
	private final List<String> partitions;

	private final MethodInfoIndex methodInfoIndex;

	private final MethodLastTestedIndex methodLastTestedIndex;

	private final CrossAnnotator crossAnnotator;

	/**
	 * Supplies the partition-to-last-update map that is handed to each last-tested lookup.
	 */
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	public SingleIssueDataRetriever(String issueId, List<String> partitions, MethodInfoIndex methodInfoIndex,
									MethodLastTestedIndex methodLastTestedIndex,
									ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
									CrossAnnotator crossAnnotator, MethodIssueIndex methodIssueIndex) {
		this.issueId = issueId;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.methodIssueIndex = methodIssueIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	/** A data retriever for untracked methods. */
	public SingleIssueDataRetriever(List<String> partitions, MethodInfoIndex methodInfoIndex,
									MethodLastTestedIndex methodLastTestedIndex,
									ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
									CrossAnnotator crossAnnotator, MethodIssueIndex methodIssueIndex) {
		// The fixed id "[no-issue]" is the lookup key, so fetchData reads whatever the
		// method-issue index stores under that id.
		this.issueId = "[no-issue]";
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.methodIssueIndex = methodIssueIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The index may return null for an unknown id; emptyIfNull supplies a new HashMap instead,
		// which yields data with no methods rather than a failure.
		Map<MethodLocation, Long> mapping = methodIssueIndex.getMappingForIssueId(issueId);
		return createUnassessedData(partitions, CollectionUtils.emptyIfNull(mapping, HashMap::new));
	}

	private UnassessedTestGapData createUnassessedData(List<String> partitions,
													   Map<MethodLocation, Long> lastChangeInIssuePerMethod)
			throws StorageException {
		// Only the location keys are turned into (uniform path, region) pairs; the timestamps stay
		// in the map and are reattached by location after the data is built.
		PairList<String, OffsetBasedRegion> methodPathsAndRegions =
				lastChangeInIssuePerMethod.keySet().stream().map(location -> new Pair<>(location.getUniformPath(),
						location.getRegion())).collect(PairList.toPairList());

		// Exact matching means a method whose region differs from the recorded one is not
		// returned.
		List<AssociatedMethodInfo> issueSpecificMethodInfos =
				methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodPathsAndRegions);

		List<AssociatedMethodTimestamp> issueSpecificTestInfos =
				methodLastTestedIndex.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodPathsAndRegions,
						partitionLastUpdateIndex.getPartitionToLastUpdateMap());

		// The builder fills last change timestamps without regard to this issue, so these values
		// are only placeholders until the next step.
		UnassessedTestGapData dataWithIncorrectLastChangeTimestamps =
				DataRetrieverUtils.createUnassessedTestGapData(issueSpecificMethodInfos, issueSpecificTestInfos,
						crossAnnotator);

		return fixLastChangeTimestamp(dataWithIncorrectLastChangeTimestamps, lastChangeInIssuePerMethod);
	}

	/**
	 * Builds fresh data in the input order, copying each method with the timestamp stored under
	 * its location. For example, if a method at location A comes back with last change 50 and the
	 * map holds A→100, the copy carries 100. A method whose location is not a map key fails the
	 * assertion.
	 */
	private static UnassessedTestGapData fixLastChangeTimestamp(UnassessedTestGapData data,
																Map<MethodLocation, Long> lastChangeInIssuePerMethod) {
		UnassessedTestGapData fixedData = new UnassessedTestGapData();
		for (UnassessedTestGapData.UnassessedMethodData method : data.getMethods()) {
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation());
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");
			fixedData.addMethod(method.withLastChangeTimestamp(lastChangeTimestamp));
		}
		return fixedData;
	}

}
