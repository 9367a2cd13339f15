/*
 * Result side of imported issues: it keeps the issue list given by the import info and the
 * connector ID held by its base class, and hands the list out only through
 * CollectionUtils.asUnmodifiable.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Result of an external analysis for {@link MelnevoIssue}s */
public class ExternalAnalysisResultIssues extends ExternalAnalysisResultIssueLikeBase<MelnevoIssue> {

	private static final long serialVersionUID = 1L;

	/** The issues */
	private final List<MelnevoIssue> issues;

	/** Constructor */
	public ExternalAnalysisResultIssues(List<MelnevoIssue> issues, String connectorId) {
		super(connectorId);
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}
}
