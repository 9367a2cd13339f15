/*
 * Pairs each MelnevoIssue with the users resolved as its assignee and author, for JSON output and
 * TypeScript export. The of factory joins two lists by position, and the accessors repeat the JSON
 * names and the exported issue type.
 */
package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MelnevoIssue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains a {@link MelnevoIssue} together with the resolution of its assignee and author.
 */
@ExportToTypeScript
public record UserResolvedMelnevoIssue(@JsonProperty("issue") @ExportAsType("MelnevoIssue | MelnevoIssueWithTgaInfo") MelnevoIssue issue,
										 @JsonProperty("issueUserResolution") IssueUserResolution issueUserResolution) {

	/**
	 * Matches up a given list of {@link MelnevoIssue}s with their {@link IssueUserResolution}.
	 */
	public static List<UserResolvedMelnevoIssue> of(List<? extends MelnevoIssue> issues, List<IssueUserResolution> issueUserResolutions) {
		// The lists are matched by index only, so both must have the same length and order. For
		// example, issues [a, b] and resolutions [ra, rb] give (a, ra) and (b, rb); lists of sizes
		// 2 and 3 fail this assertion. Two empty lists give an empty result.
		CCSMAssert.isTrue(issues.size() == issueUserResolutions.size(), "list of issues and user resolutions need to be of the same size");
		List<UserResolvedMelnevoIssue> resolvedIssues = new ArrayList<>();
		for (int i = 0; i < issues.size(); i++) {
			resolvedIssues.add(new UserResolvedMelnevoIssue(issues.get(i), issueUserResolutions.get(i)));
		}
		return resolvedIssues;
	}

	/**
	 * The accessor is overridden only to carry the JSON name and the union type used for
	 * TypeScript export.
	 */
	@Override
	@JsonProperty("issue")
	public @ExportAsType("MelnevoIssue | MelnevoIssueWithTgaInfo") MelnevoIssue issue() {
		return issue;
	}

	@Override
	@JsonProperty("issueUserResolution")
	public IssueUserResolution issueUserResolution() {
		return issueUserResolution;
	}

}
