/*
 * Carries a list of issues imported from an external analysis, together with a uniform path and a
 * connector ID. Jackson reads it through the annotated constructor, and createAnalysisResult turns
 * the same list and connector ID into an ExternalAnalysisResultIssues.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * External analysis import info for {@link MelnevoIssue}s.
 */
public class ExternalAnalysisImportInfoIssues extends ExternalAnalysisImportInfoIssuesBase<MelnevoIssue> {

	private static final long serialVersionUID = 1L;
	/**
	 * Used both on the field and on the constructor parameter, so writing and reading JSON use the
	 * same key.
	 */
	private static final String ISSUES_PROPERTY = "issues";

	@JsonProperty(ISSUES_PROPERTY)
	private final List<MelnevoIssue> issues;

	/** Constructor */
	@JsonCreator
	public ExternalAnalysisImportInfoIssues(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(ISSUES_PROPERTY) List<MelnevoIssue> issues,
			@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
		super(uniformPath, connectorId);
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		return new ExternalAnalysisResultIssues(issues, connectorId);
	}
}
