package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

public class TgaAggregationUtils {
	/**
	 * Given an {@link AssessedTgaData}, returns a CounterSet counting the number of occurrences of each
	 * {@link ETestGapState}
	 */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData assessedTestGapData) {
		return countStates(assessedTestGapData.getMethods());
	}

	/**
	 * Given an list of {@link AssessedTgaData.AssessedMethodData}, returns a CounterSet counting the number of
	 * occurrences of each {@link ETestGapState}
	 */
	public static CounterSet<ETestGapState> countStates(List<AssessedTgaData.AssessedMethodData> methods) {
		return new CounterSet<>(CollectionUtils.map(methods, AssessedMethodData::getTestGapState));
	}

	/** Given an {@link AssessedTgaData}, returns the total number of test gaps. */
	public static int countTestGaps(AssessedTgaData data) {
		return countTestGaps(data.getMethods());
	}

	/**
	 * Given an list of {@link AssessedTgaData.AssessedMethodData}, returns the total number of test gaps.
	 */
	public static int countTestGaps(List<AssessedMethodData> assessedTestGapData) {
		CounterSet<ETestGapState> stateCounter = countStates(assessedTestGapData);
		return countTestGaps(stateCounter);
	}

	/** Given a {@link CounterSet} of states, returns the total number of test gaps. */
	public static int countTestGaps(CounterSet<ETestGapState> stateCounter) {
		// Only untested additions and untested changes count as gaps. Tested churn, executed,
		// not-executed and unchanged methods do not.
		return stateCounter.getValue(ETestGapState.UNTESTED_ADDITION) + stateCounter
				.getValue(ETestGapState.UNTESTED_CHANGE);
	}

	/**
	 * Given a {@link CounterSet}, returns the ratio of {@link ETestGapState#UNTESTED_ADDITION} on all test gaps
	 * (untested changes + untested additions), or zero if there are no test gaps.
	 */
	public static double calculateUntestedAddedMethodsRatio(
			CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_ADDITION, stateCounter);
	}

	/**
	 * Given a {@link CounterSet}, returns the ratio of {@link ETestGapState#UNTESTED_CHANGE} on all test gaps (untested
	 * changes + untested additions), or zero if there are no test gaps.
	 */
	public static double calculateUntestedChangedMethodsRatio(
			CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_CHANGE, stateCounter);
	}

	/**
	 * Given a {@link CounterSet}, returns the ratio of <code>untestedState</code> on all test gaps (untested changes +
	 * untested additions), or zero if there are no test gaps.
	 */
	private static double calculateRatio(ETestGapState untestedState,
										 CounterSet<ETestGapState> stateCounter) {
		// With no gaps this returns 0 rather than NaN. For example, 2 untested additions and 6
		// untested changes give an addition ratio of 0.25.
		double divisor = countTestGaps(stateCounter);
		if (divisor == 0) {
			return 0;
		}
		return stateCounter.getValue(untestedState) / divisor;
	}

	/**
	 * Given a {@link AssessedTgaData} and whether to consider only executed methods, returns the ratio as computed by
	 * {@link #calculateRatio(boolean, CounterSet)}.
	 */
	public static double calculateRatio(boolean executionOnly, AssessedTgaData data) {
		return calculateRatio(executionOnly, countStates(data));
	}

	/**
	 * Given a {@link CounterSet} and whether to consider only executed methods, returns either the ratio of executed
	 * methods on all methods (execution only) or the ratio of test gaps (untested changes + untested additions) on all
	 * test gaps plus tested churn, or zero if the divisor is zero.
	 */
	public static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> stateCounter) {
		double ratioDividend;
		double ratioDivisor;
		if (executionOnly) {
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			// The total counts every state in the set, including unchanged methods.
			ratioDivisor = stateCounter.getTotal();
		} else {
			ratioDividend = countTestGaps(stateCounter);
			// For example, 2 additions, 1 change and 5 tested churn give 3/8 = 0.375.
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}
		// An empty counter yields 0, not NaN.
		if (ratioDivisor == 0) {
			return 0;
		}
		return ratioDividend / ratioDivisor;
	}

}
