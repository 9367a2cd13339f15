package com.melnevo.index.testcoverage;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;

/**
 * Computes the MC/DC coverage metrics: the coverage goals are the MC/DC conditions of the decisions, each covered if
 * it is fulfilled by the executed configurations.
 */
@ASolmeRioProcessor
public class McDcCoverageMetricSynchronizer extends DecisionProbeCoverageMetricSynchronizerBase {

	/** Coverable MC/DC criteria metric partition. */
	public static final String COVERABLE_MCDC_PARTITION = "test-coverable-mcdc";

	/** Covered MC/DC criteria metric partition. */
	public static final String COVERED_MCDC_PARTITION = "test-covered-mcdc";

	@Override
	protected int getCoverableGoals(DecisionProbe probe) {
		return probe.getConditions().size();
	}

	@Override
	protected int getCoveredGoals(DecisionProbe probe) {
		int covered = 0;
		for (McDcCondition condition : probe.getConditions()) {
			if (condition.isFulfilled()) {
				covered++;
			}
		}
		return covered;
	}

	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_MCDC_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_MCDC_PARTITION;
	}
}
