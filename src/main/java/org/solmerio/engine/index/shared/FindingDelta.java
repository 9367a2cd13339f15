package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The delta of findings for a specific revision, commit, or a sequence of commits relative to a base commit.
 */
public class FindingDelta implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** {@link #addedFindings}. */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	/** {@link #findingsInChangedCode}. */
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	/** {@link #removedFindings}. */
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";

	/** {@link #findingSummary}. */
	private static final String FINDING_SUMMARY_PROPERTY = "findingSummary";

	/** {@link #numberOfAddedFindings}. */
	private static final String NUMBER_OF_ADDED_FINDINGS_PROPERTY = "numberOfAddedFindings";
	/** {@link #numberOfFindingsInChangedCode}. */
	private static final String NUMBER_OF_FINDINGS_IN_CHANGED_CODE_PROPERTY = "numberOfFindingsInChangedCode";
	/** {@link #numberOfRemovedFindings}. */
	private static final String NUMBER_OF_REMOVED_FINDINGS_PROPERTY = "numberOfRemovedFindings";
	/* @formatter:on */

	/** The added findings. */
	@JsonProperty(ADDED_FINDINGS_PROPERTY)
	private final List<TrackedFinding> addedFindings;

	/** The findings in changed code. */
	@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final List<TrackedFinding> findingsInChangedCode;

	/** The removed findings. */
	@JsonProperty(REMOVED_FINDINGS_PROPERTY)
	private final List<TrackedFinding> removedFindings;

	/** A summary of this delta, grouped by finding category and group. */
	@JsonProperty(FINDING_SUMMARY_PROPERTY)
	private final @Nullable FindingsSummaryInfo findingSummary;

	/** The number of added findings. */
	@JsonProperty(NUMBER_OF_ADDED_FINDINGS_PROPERTY)
	private final int numberOfAddedFindings;

	/** The number of findings in changed code. */
	@JsonProperty(NUMBER_OF_FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final int numberOfFindingsInChangedCode;

	/** The number of removed findings. */
	@JsonProperty(NUMBER_OF_REMOVED_FINDINGS_PROPERTY)
	private final int numberOfRemovedFindings;

	/**
	 * Creates a new instance of {@link FindingDelta} without a summary, based on the provided finding collections.
	 */
	public static FindingDelta createWithoutSummary(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings) {
		// The summary is null here, so getFindingSummary returns null for deltas built this way.
		return create(addedFindings, findingsInChangedCode, removedFindings, null);
	}

	/**
	 * Creates a new instance of {@link FindingDelta} based on the provided finding collections and summary.
	 */
	public static FindingDelta create(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings,
			FindingsSummaryInfo findingSummary) {
		// The counts come from the collection sizes, so they match the list lengths. For example,
		// 3 added, 0 changed and 2 removed findings give counts 3, 0 and 2.
		return new FindingDelta(addedFindings, findingsInChangedCode, removedFindings, addedFindings.size(),
				findingsInChangedCode.size(), removedFindings.size(), findingSummary);
	}

	/**
	 * Creates a new instance of {@link FindingDelta} based on the provided counts, but without any findings and summary.
	 */
	public static FindingDelta createNumericOnly(int numberOfAddedFindings, int numberOfFindingsInChangedCode,
			int numberOfRemovedFindings) {
		// The lists stay empty while the counts may be nonzero, so callers must read the numberOf
		// getters rather than list sizes. For example, createNumericOnly(5, 0, 1) has no added
		// findings but a count of 5.
		return new FindingDelta(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				numberOfAddedFindings, numberOfFindingsInChangedCode, numberOfRemovedFindings, null);
	}

	/** Create a new instance of {@link FindingDelta}. */
	@JsonCreator
	public FindingDelta(@JsonProperty(ADDED_FINDINGS_PROPERTY) Collection<TrackedFinding> addedFindings,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) Collection<TrackedFinding> findingsInChangedCode,
			@JsonProperty(REMOVED_FINDINGS_PROPERTY) Collection<TrackedFinding> removedFindings,
			@JsonProperty(NUMBER_OF_ADDED_FINDINGS_PROPERTY) int numberOfAddedFindings,
			@JsonProperty(NUMBER_OF_FINDINGS_IN_CHANGED_CODE_PROPERTY) int numberOfFindingsInChangedCode,
			@JsonProperty(NUMBER_OF_REMOVED_FINDINGS_PROPERTY) int numberOfRemovedFindings,
			@JsonProperty(FINDING_SUMMARY_PROPERTY) @Nullable FindingsSummaryInfo findingSummary) {
		// Counts are stored as given and never compared with the lists, so a deserialized delta
		// keeps whatever counts it was sent.
		this.numberOfAddedFindings = numberOfAddedFindings;
		this.numberOfFindingsInChangedCode = numberOfFindingsInChangedCode;
		this.numberOfRemovedFindings = numberOfRemovedFindings;

		// The collections are copied, so later changes to the caller's collections do not reach
		// this delta. A null collection throws NullPointerException here.
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);

		this.findingSummary = findingSummary;
	}

	/** Returns {@link #addedFindings}. */
	public List<TrackedFinding> getAddedFindings() {
		// Returns the internal list, not a copy. Changes made through it do not update
		// numberOfAddedFindings.
		return addedFindings;
	}

	/** Returns {@link #findingsInChangedCode}. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns {@link #removedFindings}. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns {@link #findingSummary}. */
	public FindingsSummaryInfo getFindingSummary() {
		// Returns null for deltas created without a summary.
		return findingSummary;
	}

	/** Returns {@link #numberOfAddedFindings}. */
	public int getNumberOfAddedFindings() {
		return numberOfAddedFindings;
	}

	/** Returns {@link #numberOfFindingsInChangedCode}. */
	public int getNumberOfFindingsInChangedCode() {
		return numberOfFindingsInChangedCode;
	}

	/** Returns {@link #numberOfRemovedFindings}. */
	public int getNumberOfRemovedFindings() {
		return numberOfRemovedFindings;
	}
}
