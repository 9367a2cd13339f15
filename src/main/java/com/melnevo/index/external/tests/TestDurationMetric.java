package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** The duration of each test execution in seconds; aggregation gives the total duration. */
public class TestDurationMetric extends TestExecutionMetricBase {

	/** The partition of this metric. */
	public static final String PARTITION = "test-duration";

	/** Constructor. */
	public TestDurationMetric(MetricsIndex metricsIndex) {
		super(metricsIndex, PARTITION);
	}

	@Override
	protected Serializable computeValue(TestExecution testExecution) {
		return testExecution.getDurationSeconds();
	}
}
