package org.solmerio.engine.index.shared;

import org.solmerio.engine.commons.findings.TestDetachedFindingBuilder;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Builder which produces test values for {@link IndexFinding}. */
public class TestIndexFindingBuilder {

	/**
	 * Creating this builder, even through the constructor, uses up one number of the
	 * detached-finding counter.
	 */
	private TestDetachedFindingBuilder detachedFinding = TestDetachedFindingBuilder.someDetachedFinding();
	private long analysisTimestamp;

	/**
	 * Returns a new builder with filled in default values. Use the chaining API to
	 * further configure the builder.
	 */
	public static TestIndexFindingBuilder someIndexFinding() {
		TestIndexFindingBuilder someIndexFinding = new TestIndexFindingBuilder();
		// All default index findings share this timestamp; a builder made by the constructor alone
		// keeps 0.
		return someIndexFinding.withAnalysisTimestamp(123456);
	}

	/**
	 * Sets the analysis timestamp of the finding. This is the time that the finding
	 * was collected.
	 */
	public TestIndexFindingBuilder withAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
		return this;
	}

	/** See {@link TestDetachedFindingBuilder#withAssessment} */
	public TestIndexFindingBuilder withAssessment(ETrafficLightColor assessment) {
		detachedFinding.withAssessment(assessment);
		return this;
	}

	/** Builds a new {@link IndexFinding} from the given configuration. */
	public IndexFinding build() {
		// A new detached finding is built on every call, so one builder can yield several
		// findings.
		return new IndexFinding(detachedFinding.build(), analysisTimestamp);
	}
}
