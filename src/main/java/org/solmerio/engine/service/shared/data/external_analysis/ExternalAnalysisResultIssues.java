/*
 * Holds the issues produced by processing and exposes them only through
 * CollectionUtils.asUnmodifiable.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Result of processing issues.
 */
public class ExternalAnalysisResultIssues extends ExternalAnalysisResult<List<MelnevoIssue>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Resolved issues.
	 */
	private final List<MelnevoIssue> issues;

	public ExternalAnalysisResultIssues(List<MelnevoIssue> issues) {
		// Not copied; when built by ExternalAnalysisImportInfoIssues, this is the very list that
		// object holds, so changes to it show here too.
		this.issues = issues;
	}

	/** {@inheritDoc} */
	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}
}
