/*
 * Hands the read-only code scopes metrics index and its key delta to
 * MetricDirectoryIndexSynchronizerBase through two getters. Both fields are annotated with the
 * same index name constant, so the delta always describes changes to the index that is read.
 */
package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;

/**
 * Puts metric values from the code scopes metrics index into the metric directory index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** Name of the code scopes metrics index. */
	public static final String CODE_SCOPES_METRICS_INDEX_NAME = "code-scopes-metrics";

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = CODE_SCOPES_METRICS_INDEX_NAME)
	private MetricsIndex metricsIndex;

	/**
	 * The delta and the index share CODE_SCOPES_METRICS_INDEX_NAME, so the changed keys it reports
	 * are keys of metricsIndex.
	 */
	@DeltaSource(value = MetricsIndex.class, indexName = CODE_SCOPES_METRICS_INDEX_NAME)
	private KeyDelta metricsDelta;

	protected MetricsIndex getMetricsIndex() {
		return this.metricsIndex;
	}

	protected KeyDelta getMetricsDelta() {
		return this.metricsDelta;
	}
}
