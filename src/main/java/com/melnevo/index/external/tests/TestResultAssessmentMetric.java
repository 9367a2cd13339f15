package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Assesses each test execution by its result: passed tests are green, failed or erroneous ones red,
 * and skipped, ignored or inconclusive ones yellow. Aggregation gives the distribution of results.
 */
public class TestResultAssessmentMetric extends TestExecutionMetricBase {

	/** The partition of this metric. */
	public static final String PARTITION = "test-result-assessment";

	/** Constructor. */
	public TestResultAssessmentMetric(MetricsIndex metricsIndex) {
		super(metricsIndex, PARTITION);
	}

	@Override
	protected Serializable computeValue(TestExecution testExecution) {
		Assessment assessment = new Assessment();
		assessment.add(getColor(testExecution), 1);
		return assessment;
	}

	/** Returns the color of the test execution's result. */
	private static ETrafficLightColor getColor(TestExecution testExecution) {
		switch (testExecution.getResult()) {
		case PASSED:
			return ETrafficLightColor.GREEN;
		case FAILURE:
		case ERROR:
			return ETrafficLightColor.RED;
		default:
			return ETrafficLightColor.YELLOW;
		}
	}
}
