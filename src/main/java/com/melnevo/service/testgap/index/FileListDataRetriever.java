/*
 * Reads unassessed test gap data for a fixed list of uniform paths, without any path translation.
 * The same path list drives both the method-info lookup and the last-tested lookup for the chosen
 * partitions. DataRetrieverUtils then joins the two results by path and region.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * This retriever fetches data for a list of uniform paths.
 */
public class FileListDataRetriever implements ITgaDataRetriever {

	private final List<String> uniformPaths;
	private final List<String> partitions;
	private final MethodInfoIndex methodInfoIndex;
	private final MethodLastTestedIndex methodLastTestedIndex;
	private final CrossAnnotator crossAnnotator;
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	public FileListDataRetriever(List<String> uniformPaths, List<String> partitions,
								 MethodInfoIndex methodInfoIndex, MethodLastTestedIndex methodLastTestedIndex,
								 ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
								 CrossAnnotator crossAnnotator) {
		this.uniformPaths = uniformPaths;
		this.partitions = partitions;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.crossAnnotator = crossAnnotator;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPaths(uniformPaths);
		// The partitions list limits which test coverage counts. The partition last-update map is
		// fetched again on each call rather than held in a field.
		List<AssociatedMethodTimestamp> testInfos = methodLastTestedIndex
				.getTestInfosForPartitionsAndExactPaths(partitions, uniformPaths, partitionLastUpdateIndex.getPartitionToLastUpdateMap());
		// The cross-annotator runs once per method inside the join, so its storage reads grow with
		// the number of methods found.
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator);
	}
}
