package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import com.melnevo.index.resource.VirtualFileSystemContainerIndexSynchronizerBase;

/**
 * Synchronizes the entries of the code scopes metrics index into the virtual file system container index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesContainerIndexSynchronizer extends VirtualFileSystemContainerIndexSynchronizerBase {

	/**
	 * Changes to the code scopes metrics index trigger this synchronizer, so container entries
	 * follow the keys written by CodeScopesMetricsIndexSynchronizer.
	 */
	@DeltaSource(value = MetricsIndex.class, indexName = "code-scopes-metrics")
	private KeyDelta codeScopesMetricsDelta;

	/** The code scopes metrics index, opened read-only. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "code-scopes-metrics")
	private MetricsIndex codeScopesMetricsIndex;

	@Override
	protected MetricsIndex getMetricsIndex() {
		return codeScopesMetricsIndex;
	}

	@Override
	protected KeyDelta getMetricsDelta() {
		return codeScopesMetricsDelta;
	}

	/**
	 * Keys are already code scope paths in migration frontier form, so they need no cleaning
	 * before use.
	 */
	@Override
	protected String cleanKey(String key) {
		// Keys are used as stored in the index
		return key;
	}
}
