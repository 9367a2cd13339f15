package org.solmerio.engine.index.process;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * Constants to uniquely identify process artifacts.
 */
public class ProcessArtifactIndexes {

	/** Unique identifier for regular artifact index. */
	public static final String PROCESS_ARTIFACT_INDEX_NAME = "process-artifacts";

	/** Unique type identifier for regular artifact index. */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** Unique identifier for hierarchy index. */
	public static final String PROCESS_ARTIFACT_DIRECTORY_INDEX_NAME = "process-dir";

	/** Unique type identifier for hierarchy index. */
	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Unique identifier for metric index. */
	public static final String PROCESS_METRICS_INDEX_NAME = "process-metrics";

	/** Unique type identifier for metric index. */
	public static final Class<MetricsIndex> PROCESS_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Unique identifier for metric schema index. */
	public static final String PROCESS_METRIC_SCHEMA_INDEX_NAME = "process-metric-schema";

	/** Unique type identifier for metric schema index. */
	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Unique identifier for metric directory index. */
	public static final String PROCESS_METRICS_DIRECTORY_INDEX_NAME = "process-metrics-dir";

	/** Unique type identifier for metric directory index. */
	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Unique identifier for metric trend index. */
	public static final String PROCESS_METRICS_TREND_INDEX_NAME = "process-metric-trend";

	/** Unique type identifier for metric trend index. */
	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;

	/** Metric partition for count data. */
	public static final String COUNT_METRIC_PARTITION = "count";

	/** Metric partition for execution time data. */
	public static final String EXECUTION_TIME_METRIC_PARTITION = "time";

	/** Metric partition for assessments. */
	public static final String ASSESSMENT_METRIC_PARTITION = "assessment";

}
