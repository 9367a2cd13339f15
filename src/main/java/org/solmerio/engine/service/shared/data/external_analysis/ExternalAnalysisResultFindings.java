package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Result of processing findings, i.e. the resolved findings.
 */
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Resolved findings. Guaranteed to be sorted from least upper left to greatest lower right by
	 * {@link IndexFinding#STABLE_INDEX_FINDING_COMPARATOR}.
	 */
	private final List<IndexFinding> findings;

	public ExternalAnalysisResultFindings(List<IndexFinding> findings) {
		// Copies before sorting, so the caller's list keeps its order. getData then always yields
		// the comparator's order, whatever order the adjuster produced.
		this.findings = new ArrayList<>(findings);
		this.findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
	}

	/** {@inheritDoc} The list is the result's own, so findings can be removed from it (e.g. by category). */
	@Override
	public List<IndexFinding> getData() {
		return findings;
	}
}
