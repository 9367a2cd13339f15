/*
 * Carries a list of MelnevoIssue values for a uniform path and hands that same list to an
 * ExternalAnalysisResultIssues.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * List of issues. <br>
 */
public class ExternalAnalysisImportInfoIssues
		extends ExternalAnalysisImportInfo<List<MelnevoIssue>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** List of issues */
	private final List<MelnevoIssue> issues;

	public ExternalAnalysisImportInfoIssues(String uniformPath, List<MelnevoIssue> issues) {
		super(uniformPath);
		// The caller's list is kept as is, not copied, so later changes to it reach the created
		// result, which receives the same reference.
		this.issues = issues;
	}

	/** {@inheritDoc} */
	@Override
	public List<MelnevoIssue> getData() {
		// Callers get the list through CollectionUtils.asUnmodifiable rather than the field
		// itself.
		return CollectionUtils.asUnmodifiable(issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		return new ExternalAnalysisResultIssues(issues);
	}
}
