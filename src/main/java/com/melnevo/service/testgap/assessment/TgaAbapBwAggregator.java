/*
 * Collapses the entries of ABAP BW objects so each such file counts as one method, and leaves all
 * other entries as they are. aggregateBwObjects splits the input with hasBwPath, aggregateAll
 * groups the BW entries by uniform path, and aggregateForOneFile merges each group into one entry.
 * The result lists the untouched entries first, then the merged ones.
 */
package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testgap.index.UnassessedTestGapData;
import com.melnevo.service.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

public class TgaAbapBwAggregator {

	/** Returns the data with all entries of ABAP BW objects aggregated into one entry per file */
	public UnassessedTestGapData aggregateBwObjects(UnassessedTestGapData unaggregatedData) {
		// partitioningBy always yields both the true and the false key, so the two get calls below
		// return lists, possibly empty, never null.
		var partitionedData = unaggregatedData.getMethods().stream()
				.collect(Collectors.partitioningBy(TgaAbapBwAggregator::hasBwPath));
		List<UnassessedMethodData> abapBwData = partitionedData.get(true);
		List<UnassessedMethodData> nonAbapBwData = partitionedData.get(false);

		List<UnassessedMethodData> aggregatedBwInfos = aggregateAll(abapBwData);

		UnassessedTestGapData aggregatedData = new UnassessedTestGapData();
		nonAbapBwData.forEach(aggregatedData::addMethod);
		aggregatedBwInfos.forEach(aggregatedData::addMethod);

		return aggregatedData;
	}

	/**
	 * Groups the given {@link UnassessedMethodData} by uniform path and aggregates each group into a single
	 * entry.
	 */
	private static List<UnassessedMethodData> aggregateAll(
			List<UnassessedMethodData> abapBwData) {
		// groupingBy makes only non-empty lists, and its map has no fixed iteration order, so the
		// merged entries come out in no set order.
		Map<String, List<UnassessedMethodData>> abapBwDataByUniformPath =
				abapBwData.stream().collect(Collectors.groupingBy(data -> data.getLocation().getUniformPath()));

		List<UnassessedMethodData> aggregatedBwInfos =
				CollectionUtils.map(abapBwDataByUniformPath.entrySet(),
						entry -> aggregateForOneFile(entry.getKey(), entry.getValue()));

		return aggregatedBwInfos;
	}

	/** Aggregates data for one file. Assumes that all given methods belong to that file. */
	private static UnassessedMethodData aggregateForOneFile(String uniformPath,
															List<UnassessedMethodData> methods) {

		int aggregatedEndOffset = 0;
		// TgaAssessor reads -1 as never executed; if no method in the group was tested, the merged
		// entry keeps -1 and is assessed as never executed.
		long aggregatedLastTestTimestamp = -1;
		long aggregatedLastChangeTimestamp = -1;
		// Starting at the maximum lets the first method's creation time replace it, and each group
		// has at least one method.
		long aggregatedCreationTimestamp = Long.MAX_VALUE;
		boolean aggregatedIsExecutedByCrossAnnotation = false;

		// Combine to the
		// * earliest creation timestamp
		// * highest last change timestamp
		// * highest last test timestamp
		// * highest end offset
		for (UnassessedMethodData method : methods) {
			aggregatedEndOffset = Math.max(method.getLocation().getRegion().getEnd(), aggregatedEndOffset);
			aggregatedLastTestTimestamp = Math.max(method.getLastTestTimestamp(), aggregatedLastTestTimestamp);
			aggregatedLastChangeTimestamp = Math.max(method.getLastChangeTimestamp(), aggregatedLastChangeTimestamp);
			aggregatedCreationTimestamp = Math.min(method.getCreationTimestamp(), aggregatedCreationTimestamp);
			aggregatedIsExecutedByCrossAnnotation =
					aggregatedIsExecutedByCrossAnnotation || method.isExecutedByCrossAnnotation();
		}

		// The region always starts at 0. Example: methods ending at 120 and 340, created at 30 and
		// 50 and changed at 90 and 70 give region 0 to 340, creation 30 and last change 90.
		OffsetBasedRegion aggregatedRegion = new OffsetBasedRegion(0, aggregatedEndOffset);
		// The uniform path also serves as the method name.
		return new UnassessedMethodData(new MethodLocation(uniformPath, aggregatedRegion),
				aggregatedCreationTimestamp, aggregatedLastChangeTimestamp, aggregatedLastTestTimestamp,
				aggregatedIsExecutedByCrossAnnotation, uniformPath);
	}

	private static boolean hasBwPath(UnassessedMethodData data) {
		return AbapUtils.isBwTransformedPath(data.getLocation().getUniformPath());
	}

}
