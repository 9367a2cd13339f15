package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * Constants describing the indexes to be used for storing test results, executions, and last-runs.
 * The index classes define what functionality is available.
 */
public class TestExecutionIndexes {
	
	/** Partition name used for the Count metric */
	public static final String COUNT_METRIC_PARTITION = "count";
	
	/** Partition name used for the Duration metric */
	public static final String DURATION_METRIC_PARTITION = "duration";
	
	/** Partition name used for the Result metric */
	public static final String RESULT_METRIC_PARTITION = "result";
	
	/** Partition name used for the Last Execution metric */
	public static final String LAST_EXECUTION_METRIC_PARTITION = "last-execution";
	
	/** Partition name used for the Consecutive Failures metric */
	public static final String CONSECUTIVE_FAILURES_METRIC_PARTITION = "consecutive-failures";
	
	/** Partition name used for the Total Failures metric */
	public static final String TOTAL_FAILURES_METRIC_PARTITION = "total-failures";
	
	/** Partition name used for the Total Executions metric */
	public static final String TOTAL_EXECUTIONS_METRIC_PARTITION = "total-executions";
	
	/** Partition name used for the Failure Percentage metric */
	public static final String FAILURE_PERCENTAGE_METRIC_PARTITION = "failure-percentage";
	
	/** Type of the index used for raw and amended test data */
	public static final Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE = TokenElementIndex.class;
	
	/** Name of the index used for raw and amended test data */
	public static final String TEST_EXECUTION_CONTENT_INDEX_NAME = "test-executions-content";
	
	/** Type of the index used for test data directory structure */
	public static final Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE = ContainerIndex.class;
	
	/** Name of the index used for test data directory structure */
	public static final String TEST_EXECUTION_DIRECTORY_INDEX_NAME = "test-execution-dir";
	
	/** Type of the index used for tests metric data */
	public static final Class<MetricsIndex> TEST_EXECUTION_METRICS_INDEX_TYPE = MetricsIndex.class;
	
	/** Name of the index used for test metric data */
	public static final String TEST_EXECUTION_METRICS_INDEX_NAME = "test-execution-metrics";
	
	/** Type of the index used for test metric schema data*/
	public static final Class<MetricSchemaIndex> TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;
	
	/** Name of the index used for test metric schema data */
	public static final String TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME = "test-execution-metric-schema";
	
	/** Type of the index used for tests metric directory structure */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;
	
	/** Name of the index used for test metric directory structure */
	public static final String TEST_EXECUTION_METRICS_DIRECTORY_INDEX_NAME = "test-execution-metrics-dir";
	
	/** Type of the index used for tests metric trend data */
	public static final Class<MetricTrendIndex> TEST_EXECUTION_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;
	
	/** Name of the index used for test metric trend data */
	public static final String TEST_EXECUTION_METRICS_TREND_INDEX_NAME = "test-execution-metric-trend";
	
}
