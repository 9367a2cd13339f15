package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Count of amounts added, changed, and removed {@link IndexFinding IndexFindings}.
 */
@ExportToJavaScript
public class FindingChurnCount extends CommitAssociatedObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("addedFindings")
	private final int addedFindings;

	@JsonProperty("findingsAddedInBranch")
	private final int findingsAddedInBranch;

	@JsonProperty("findingsInChangedCode")
	private final int findingsInChangedCode;

	@JsonProperty("removedFindings")
	private final int removedFindings;

	@JsonProperty("findingsRemovedInBranch")
	private final int findingsRemovedInBranch;

	/**
	 * Snapshots the five list sizes of the given churn list and keeps its commit.
	 */
	public FindingChurnCount(FindingChurnList churnList) {
		super(churnList.getCommit());
		addedFindings = churnList.getAddedFindings().size();
		findingsAddedInBranch = churnList.getFindingsAddedInBranch().size();
		findingsInChangedCode = churnList.getFindingsInChangedCode().size();
		removedFindings = churnList.getRemovedFindings().size();
		findingsRemovedInBranch = churnList.getFindingsRemovedInBranch().size();
	}

	/**
	 * Amount of findings in newly added files, or in existing files on default branch.
	 */
	public int getAddedFindings() {
		return addedFindings;
	}

	/**
	 * Amount of findings in newly added files on non-default branch.
	 */
	public int getFindingsAddedInBranch() {
		return findingsAddedInBranch;
	}

	/**
	 * Amount of findings in changed files.
	 */
	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/**
	 * Amount of findings in removed files on default branch.
	 */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/**
	 * Amount of findings in removed files on none-default branch.
	 */
	public int getFindingsRemovedInBranch() {
		return findingsRemovedInBranch;
	}

	/**
	 * Does this finding churn count have any added, changed or removed findings?
	 */
	public boolean hasFindingsChurn() {
		// All counts are list sizes and never negative, so the sum is positive exactly when at
		// least one category is non-empty.
		return addedFindings + findingsAddedInBranch + findingsInChangedCode + removedFindings
				+ findingsRemovedInBranch > 0;
	}

	@Override
	public String toString() {
		// For example "2 added, 0 added in branch, 1 in changed code, 0 removed, 0 removed in
		// branch @ " followed by the timestamp.
		return addedFindings + " added, " + findingsAddedInBranch + " added in branch, " + findingsInChangedCode
				+ " in changed code, " + removedFindings + " removed, " + findingsRemovedInBranch
				+ " removed in branch @ " + getTimestamp();
	}
}
