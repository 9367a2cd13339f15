package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A data transfer object, which associates a list of findings with counts of
 * findings in different categories.
 */
@ExportToTypeScript
public class FindingsWithCount {

	public static final String FINDINGS_PROPERTY = "findings";
	public static final String NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY = "nonBlacklistedFindingsCount";
	public static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";
	public static final String FALSE_POSITIVES_COUNT_PROPERTY = "falsePositivesCount";

	/** The list of findings. */
	@JsonProperty(FINDINGS_PROPERTY)
	private List<TrackedFinding> findings;

	/**
	 * The number of findings that are neither blacklisted, nor tolerated, nor false
	 * positives.
	 */
	@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final int nonBlacklistedFindingsCount;

	/** The number of findings that are tolerated. */
	@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY)
	private final int toleratedFindingsCount;

	/** The number of findings that are marked as false positives. */
	@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY)
	private final int falsePositivesCount;

	/** Constructor; see field descriptions for details. */
	@JsonCreator
	public FindingsWithCount(@JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding> findings, @JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY) int nonBlacklistedFindingsCount, @JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount, @JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount) {
		// The counts are checked independently. Nothing ties them to the size of the findings
		// list, which may hold only a subset of the findings.
		Preconditions.checkArgument(nonBlacklistedFindingsCount >= 0);
		Preconditions.checkArgument(toleratedFindingsCount >= 0);
		Preconditions.checkArgument(falsePositivesCount >= 0);
		// A null list is rejected here, but setFindings does not check again later.
		this.findings = Objects.requireNonNull(findings);
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	/** Returns the list of findings. */
	public List<TrackedFinding> getFindings() {
		return findings;
	}

	/**
	 * The number of findings that are neither blacklisted, nor tolerated, nor false
	 * positives.
	 */
	public int getNonBlacklistedFindingsCount() {
		return nonBlacklistedFindingsCount;
	}

	/** Returns the number of findings that are tolerated. */
	public int getToleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	/** Returns the number of findings that are marked as false positives. */
	public int getFalsePositivesCount() {
		return falsePositivesCount;
	}

	/**
	 * Returns the overall number of findings, that is all (non-blacklisted)
	 * findings plus all tolerated findings plus all false positives.
	 */
	public int getOverallFindingsCount() {
		// This can overflow int for huge counts, since each part is only checked to be
		// non-negative. For example, 5 + 2 + 1 = 8.
		return nonBlacklistedFindingsCount + toleratedFindingsCount + falsePositivesCount;
	}

	/** Overrides the old findings list with an adjusted one. */
	public void setFindings(List<TrackedFinding> adjustedFindings) {
		// Replaces only the list. The counts stay as constructed, so they may no longer match the
		// list size.
		this.findings = adjustedFindings;
	}

	/** Merges the data of the two provided {@link FindingsWithCount}. */
	public static FindingsWithCount merge(FindingsWithCount first, FindingsWithCount second) {
		// The new list is a copy. Later changes to either input's list do not affect the merged
		// result.
		List<TrackedFinding> mergedFindings = new ArrayList<>();
		mergedFindings.addAll(first.getFindings());
		mergedFindings.addAll(second.getFindings());

		int falsePositivesCount = first.getFalsePositivesCount() + second.getFalsePositivesCount();
		int toleratedCount = first.getToleratedFindingsCount() + second.getToleratedFindingsCount();
		int nonBlacklistedFindingsCount = first.getNonBlacklistedFindingsCount()
				+ second.getNonBlacklistedFindingsCount();

		// Going through the constructor re-applies the non-negative checks. A sum that overflows
		// to a negative value throws IllegalArgumentException.
		return new FindingsWithCount(mergedFindings, nonBlacklistedFindingsCount, toleratedCount, falsePositivesCount);
	}

}
