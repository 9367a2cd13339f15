package com.melnevo.index.testcoverage;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;

/**
 * Computes the branch coverage metrics: every decision has two branches (its true and its false outcome), each
 * covered if it was executed at least once.
 */
@ASolmeRioProcessor
public class BranchCoverageMetricSynchronizer extends DecisionProbeCoverageMetricSynchronizerBase {

	/** Coverable branches metric partition. */
	public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";

	/** Covered branches metric partition. */
	public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

	@Override
	protected int getCoverableGoals(DecisionProbe probe) {
		return 2;
	}

	@Override
	protected int getCoveredGoals(DecisionProbe probe) {
		int covered = 0;
		if (probe.getTrueExecutionCount() > 0) {
			covered++;
		}
		if (probe.getFalseExecutionCount() > 0) {
			covered++;
		}
		return covered;
	}

	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_BRANCHES_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_BRANCHES_PARTITION;
	}
}
