/*
 * Turns corrected line coverage into two metrics per path: covered lines and coverable lines. For
 * each coverage partition group, the base class picks the paths touched by content or line
 * coverage changes, then loads and corrects their coverage. This class counts both values and
 * passes them to storeData, which writes the coverable counts once and the covered counts per
 * group.
 */
package com.melnevo.index.testcoverage;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the general {@link AMetricIndex}s with the {@link ELineCoverage} indices.
 */
@ASolmeRioProcessor
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Coverable lines metric name. */
	public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

	/** Name of the metric storing the line coverage. */
	public static final String COVERED_LINES_PARTITION = "test-covered-lines";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta,
			KeyDelta probeCoverageDelta, CoveragePartitionGroup partitionGroup) throws StorageException {
		// Paths with no content element are skipped, so the list can be empty; storeData then
		// writes nothing.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup);

		PairList<String, Double> coveredLinesData = new PairList<>();
		PairList<String, Double> coverableLinesData = new PairList<>();
		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
			String uniformPath = coverageInfoPair.getFirst();

			coveredLinesData.add(uniformPath, coverageInfo.getCoveredLines());
			// Cast to double because metric values are stored as doubles.
			coverableLinesData.add(uniformPath, (double) coverageInfo.getCoverableLines());
		}

		storeData(coverableLinesData, coveredLinesData, partitionGroup);
	}

	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_LINES_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		// Used together with the pattern ".*" when no coverage group is configured.
		return COVERED_LINES_PARTITION;
	}

}
