package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.service.testgap.index.UnassessedTestGapData;
import com.melnevo.service.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Assessment step in the transformation pipeline:
 * {@link UnassessedTestGapData} -> {@link AssessedTgaData}
 */
public class TgaAssessor {

	private final long baselineTimestamp;
	private final boolean isExecutionOnly;
	private final boolean isChurnOnly;

	/**
	 * @param baselineTimestamp the baseline timestamp
	 * @param isExecutionOnly   if true, only test execution is considered
	 * @param isChurnOnly       if true, only code churn is considered
	 */
	public TgaAssessor(long baselineTimestamp, boolean isExecutionOnly, boolean isChurnOnly) {
		this.baselineTimestamp = baselineTimestamp;
		this.isExecutionOnly = isExecutionOnly;
		this.isChurnOnly = isChurnOnly;
	}

	/**
	 * Given a list of {@link UnassessedTestGapData.UnassessedMethodData}, returns the finally assessed data:
	 * {@link AssessedTgaData}
	 */
	public AssessedTgaData assess(UnassessedTestGapData unassessedData) {
		List<AssessedMethodData> assessedMethods =
				CollectionUtils.map(unassessedData.getMethods(), this::assessMethod);
		return new AssessedTgaData(assessedMethods);
	}

	/** Given a {@link UnassessedMethodData}, assess it and return an {@link AssessedMethodData} */
	private AssessedMethodData assessMethod(UnassessedMethodData unassessedData) {
		ETgaAssessment assessment = calculateAssessment(unassessedData);

		// Depending on the desired view, the actual test gap state changes
		ETestGapState state = assessment.testGapState;
		// executionOnly takes precedence over churnOnly when both flags are set.
		if (isExecutionOnly) {
			state = assessment.executionState;
		} else if (isChurnOnly) {
			state = assessment.churnState;
		}

		return new AssessedMethodData(unassessedData.getLocation(), assessment, state,
				unassessedData.getMethodName(), unassessedData.getLastChangeTimestamp());
	}

	/**
	 * Given a list of {@link UnassessedTestGapData.UnassessedMethodData}, returns the assessed
	 * {@link CounterSet} of {@link ETestGapState}
	 */
	public CounterSet<ETestGapState> getAssessedCounterSet(
			List<UnassessedMethodData> unassessedMethods) {
		return TgaAggregationUtils.countStates(assess(new UnassessedTestGapData(unassessedMethods)));
	}

	/** Given an {@link UnassessedMethodData}, calculate its detailed {@link ETgaAssessment} */
	private ETgaAssessment calculateAssessment(UnassessedMethodData unassessedData) {
		// The order matters. Unchanged is checked before new, so a method changed last at or
		// before the baseline is never treated as an addition or a modification.
		if (isUnchanged(unassessedData)) {
			// An unchanged method counts as executed if it was tested at or after the baseline, or
			// if it was executed by cross-annotation.
			if (unassessedData.getLastTestTimestamp() < baselineTimestamp
					&& !unassessedData.isExecutedByCrossAnnotation()) {
				return ETgaAssessment.UNCHANGED_NOT_EXECUTED;
			}
			return ETgaAssessment.UNCHANGED_EXECUTED;
		}

		if (isNew(unassessedData)) {
			if (isTestedAfterLastChange(unassessedData)) {
				return ETgaAssessment.ADDITION_TESTED_AFTER_LAST_CHANGE;
			} else if (wasEverExecuted(unassessedData)) {
				return ETgaAssessment.ADDITION_EXECUTED_BEFORE_LAST_CHANGE;
			} else {
				return ETgaAssessment.ADDITION_NEVER_EXECUTED;
			}
		} else {
			if (isTestedAfterLastChange(unassessedData)) {
				return ETgaAssessment.MODIFICATION_TESTED_AFTER_LAST_CHANGE;
			} else if (wasEverExecuted(unassessedData)) {
				return ETgaAssessment.MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE;
			} else {
				return ETgaAssessment.MODIFICATION_NEVER_EXECUTED;
			}
		}
	}

	private static boolean wasEverExecuted(UnassessedMethodData unassessedData) {
		// -1 marks "never tested", the same marker the BW aggregator starts from.
		return unassessedData.getLastTestTimestamp() != -1L;
	}

	private static boolean isTestedAfterLastChange(
			UnassessedMethodData unassessedData) {
		// A test at exactly the change timestamp counts as tested. Cross-annotation execution
		// counts as tested regardless of the timestamps.
		return unassessedData.getLastTestTimestamp() >= unassessedData.getLastChangeTimestamp() ||
				unassessedData.isExecutedByCrossAnnotation();
	}

	private boolean isNew(
			UnassessedMethodData unassessedData) {
		// This is strictly after the baseline, so a method created at the baseline counts as a
		// modification.
		return unassessedData.getCreationTimestamp() > baselineTimestamp;
	}

	private boolean isUnchanged(
			UnassessedTestGapData.UnassessedMethodData unassessedData) {
		return unassessedData.getLastChangeTimestamp() <= baselineTimestamp;
	}
}
