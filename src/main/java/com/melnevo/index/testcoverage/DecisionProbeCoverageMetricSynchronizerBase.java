package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the coverage metric synchronizers that count the coverage goals of the {@link DecisionProbe}s in the
 * {@link ProbeCoverageIndex}. The decision probes of all partitions of a coverage group are merged per line before
 * the goals are counted, so a goal reached by any test run counts as covered.
 */
public abstract class DecisionProbeCoverageMetricSynchronizerBase extends CoverageMetricSynchronizerBase {

	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta,
			KeyDelta probeCoverageDelta, CoveragePartitionGroup partitionGroup) throws StorageException {
		List<String> uniformPaths = new ArrayList<>(getUniformPathsToUpdate(probeCoverageDelta));
		if (uniformPaths.isEmpty()) {
			return;
		}

		List<String> partitions = partitionGroup.filterPartitions(probeCoverageIndex.getPartitions());
		Map<String, Map<String, ProbeCoverageInfo>> coverageByPartition = Map.of();
		if (!partitions.isEmpty()) {
			coverageByPartition = probeCoverageIndex.getCoverageInfos(partitions, uniformPaths);
		}
		List<TokenElementInfo> elements = contentIndex.getValues(uniformPaths);

		PairList<String, Double> coverableData = new PairList<>();
		PairList<String, Double> coveredData = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			// Paths without content (e.g. deleted files) get no metric values.
			if (elements.get(i) == null) {
				continue;
			}
			String uniformPath = uniformPaths.get(i);
			int coverable = 0;
			int covered = 0;
			for (DecisionProbe probe : mergeDecisionProbes(uniformPath, partitions, coverageByPartition)) {
				coverable += getCoverableGoals(probe);
				covered += getCoveredGoals(probe);
			}
			coverableData.add(uniformPath, (double) coverable);
			coveredData.add(uniformPath, (double) covered);
		}
		storeData(coverableData, coveredData, partitionGroup);
	}

	/** Returns the decision probes of the file in all given partitions, merged per line. */
	private static Collection<DecisionProbe> mergeDecisionProbes(String uniformPath, List<String> partitions,
			Map<String, Map<String, ProbeCoverageInfo>> coverageByPartition) {
		Map<Integer, DecisionProbe> probesByLine = new LinkedHashMap<>();
		for (String partition : partitions) {
			Map<String, ProbeCoverageInfo> coverageByPath = coverageByPartition.get(partition);
			if (coverageByPath == null || coverageByPath.get(uniformPath) == null) {
				continue;
			}
			for (CoverageProbeBase probe : coverageByPath.get(uniformPath).getProbes()) {
				if (!(probe instanceof DecisionProbe)) {
					continue;
				}
				DecisionProbe decisionProbe = (DecisionProbe) probe;
				DecisionProbe existing = probesByLine.putIfAbsent(decisionProbe.getLine(), decisionProbe);
				if (existing != null) {
					existing.mergeWith(decisionProbe);
				}
			}
		}
		return probesByLine.values();
	}

	/** Returns the number of coverage goals of the decision probe. */
	protected abstract int getCoverableGoals(DecisionProbe probe);

	/** Returns the number of reached coverage goals of the decision probe. */
	protected abstract int getCoveredGoals(DecisionProbe probe);
}
