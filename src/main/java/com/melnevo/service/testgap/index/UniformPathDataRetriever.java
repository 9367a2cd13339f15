/*
 * Collects test gap data for every method under one uniform path. fetchData uses the path as a
 * prefix for both the method-info lookup and the last-tested lookup, restricting the latter to the
 * given partitions and passing it the partition-to-last-update map. DataRetrieverUtils then
 * combines the two lists with the cross annotator. The builder's last change timestamps are
 * returned unchanged.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** {@link ITgaDataRetriever} dealing with changes in a single uniform path */
public class UniformPathDataRetriever implements ITgaDataRetriever {

	/**
	 * Used as a prefix in both lookups, not as an exact path.
	 */
	private final String uniformPath;

	private final List<String> partitions;

	private final MethodInfoIndex methodInfoIndex;

	private final MethodLastTestedIndex methodLastTestedIndex;

	private final CrossAnnotator crossAnnotator;

	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	public UniformPathDataRetriever(String uniformPath, List<String> partitions,
									MethodInfoIndex methodInfoIndex, MethodLastTestedIndex methodLastTestedIndex,
									ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
									CrossAnnotator crossAnnotator) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.crossAnnotator = crossAnnotator;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex.getMethodInfosForPathPrefix(uniformPath);
		// The last-tested lookup gets the same prefix as the method lookup so both lists cover the
		// same methods.
		List<AssociatedMethodTimestamp> testInfos = methodLastTestedIndex.getTestInfosForPartitionsAndPathPrefix(partitions,
				uniformPath, partitionLastUpdateIndex.getPartitionToLastUpdateMap());
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator);
	}

}
