/*
 * Carries the indexed issue as the detail part of an issue search result, serialized with Jackson
 * under "issue".
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.MelnevoIssue;

public class IssueResultInfo implements IResultInfo {

	@JsonProperty("issue")
	private final MelnevoIssue issue;

	public IssueResultInfo(MelnevoIssue issue) {
		this.issue = issue;
	}

	/** Returns the issue. */
	public MelnevoIssue getIssue() {
		return issue;
	}
}
