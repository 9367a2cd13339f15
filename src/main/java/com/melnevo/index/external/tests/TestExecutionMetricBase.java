package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for test execution metrics that compute one value per test execution. */
public abstract class TestExecutionMetricBase implements ITestExecutionMetric {

	/** The index holding the metric values. */
	protected final MetricsIndex metricsIndex;

	/** The partition of the metric. */
	private final String partition;

	/** The values computed so far. */
	private final PairList<String, Serializable> cachedValues = new PairList<>();

	/** Constructor. */
	protected TestExecutionMetricBase(MetricsIndex metricsIndex, String partition) {
		this.metricsIndex = metricsIndex;
		this.partition = partition;
	}

	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution) {
		cachedValues.add(uniformPath, computeValue(testExecution));
	}

	/** Computes the metric value for the test execution. */
	protected abstract Serializable computeValue(TestExecution testExecution);

	@Override
	public PairList<String, Serializable> getCachedMetricValues() {
		return cachedValues;
	}

	@Override
	public String getMetricPartition() {
		return partition;
	}
}
