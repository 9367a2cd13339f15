package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A metric computed for each test execution. The values are collected (cached) while the test
 * executions of an upload are processed and then written to the metric's partition of the test
 * execution metrics index.
 */
public interface ITestExecutionMetric {

	/** Computes the metric value for the test execution at the given uniform path and caches it. */
	void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution);

	/** Returns the cached values (uniform path and value) computed so far. */
	PairList<String, Serializable> getCachedMetricValues();

	/** Returns the partition of the metrics index that holds this metric. */
	String getMetricPartition();
}
