/*
 * Holds the outcome of assessment as a list of per-method records. Each record pairs a method's
 * location, name and last change time with its detailed ETgaAssessment and the ETestGapState that
 * TgaAssessor picked from it for the requested view. TgaAggregationUtils counts those states to
 * get gap totals and ratios.
 */
package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Comparator;
import java.util.List;

/**
 * Container for assessed methods and the result of the assessment run on them (
 * {@link AssessedMethodData#getAssessment()}).
 */
public class AssessedTgaData {

	private final List<AssessedMethodData> methods;

	public AssessedTgaData(List<AssessedMethodData> methods) {
		// Keeps the given list itself, not a copy, so getMethods hands back the caller's list and
		// later changes to it show through.
		this.methods = methods;
	}

	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	@Override
	public String toString() {
		return "AssessedTestGapData [" + methods + "]";
	}

	/** Test gap data of a single method together with its assessment. */
	public static class AssessedMethodData {
		/**
		 * Orders by file path only; chain it with METHOD_NAME_COMPARATOR via thenComparing to
		 * order methods inside one file too.
		 */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR =
				Comparator.comparing(method -> method.getLocation().getUniformPath());

		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR =
				Comparator.comparing(AssessedMethodData::getMethodName);

		private final MethodLocation location;
		private final ETgaAssessment assessment;
		private final String methodName;
		private final long lastChangeTimestamp;
		/**
		 * TgaAssessor takes state from assessment's testGapState, executionState or churnState,
		 * depending on the view, so records with the same assessment can carry different states.
		 */
		private final ETestGapState state;

		public AssessedMethodData(MethodLocation location, ETgaAssessment assessment, ETestGapState state, String methodName, long lastChangeTimestamp) {
			this.location = location;
			this.assessment = assessment;
			this.state = state;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
		}

		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		public MethodLocation getLocation() {
			return location;
		}

		public ETgaAssessment getAssessment() {
			return assessment;
		}

		public ETestGapState getTestGapState() {
			return state;
		}

		public String getMethodName() {
			return methodName;
		}

		@Override
		public String toString() {
			return "AssessedMethodData [location=" + location + ", state=" + assessment
					+ ", methodName=" + methodName + ", lastChangeTimestamp=" + lastChangeTimestamp + "]";
		}
	}

}
