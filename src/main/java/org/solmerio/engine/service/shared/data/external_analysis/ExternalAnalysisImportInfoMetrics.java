/*
 * Keeps a list of metric name and value pairs for one uniform path and passes it unchanged to an
 * ExternalAnalysisResultMetrics.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Metric results for a given uniform path. <br>
 */
public class ExternalAnalysisImportInfoMetrics
		extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Pair list of metrics */
	private final PairList<String, Serializable> metrics;

	public ExternalAnalysisImportInfoMetrics(String uniformPath,
			PairList<String, Serializable> metrics) {
		super(uniformPath);
		// Builds a new PairList from the argument instead of keeping the caller's object.
		this.metrics = new PairList<>(metrics);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Serializable> getData() {
		// Returns the field itself, not a read-only view, and createAnalysisResult hands over this
		// same instance.
		return metrics;
	}

	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(metrics);
	}
}
