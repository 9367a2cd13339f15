package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Counts the tests: each test execution has the value 1, so aggregation gives the number of tests. */
public class TestCountMetric extends TestExecutionMetricBase {

	/** The partition of this metric. */
	public static final String PARTITION = "test-count";

	/** Constructor. */
	public TestCountMetric(MetricsIndex metricsIndex) {
		super(metricsIndex, PARTITION);
	}

	@Override
	protected Serializable computeValue(TestExecution testExecution) {
		return 1.0;
	}
}
