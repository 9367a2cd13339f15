/*
 * Holds five counts that split findings into unflagged ones and, for tolerations and false
 * positives, into resolved versus pending flags. from derives the counts by tallying each
 * finding's flag type and resolution state. merge adds two instances field by field. The
 * constructor checks every result, however it was built.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Contains the number of findings that were not excluded and the numbers of excluded findings by category (tolerated,
 * false positives, pending approval)
 */
public record ExcludedFindingsCount(
		@JsonProperty int nonExcludedFindingsCount,

		@JsonProperty int toleratedFindingsCount,
		@JsonProperty int pendingToleratedFindingsCount,

		@JsonProperty int falsePositivesCount,
		@JsonProperty int pendingFalsePositivesCount) {

	/** Instance indicating no findings. */
	public static final ExcludedFindingsCount EMPTY = new ExcludedFindingsCount(0, 0, 0, 0, 0);

	/**
	 * Runs on every construction, including Jackson deserialization and merge; any negative count
	 * throws IllegalArgumentException.
	 */
	@JsonCreator
	public ExcludedFindingsCount {
		Preconditions.checkArgument(nonExcludedFindingsCount >= 0);

		Preconditions.checkArgument(toleratedFindingsCount >= 0);
		Preconditions.checkArgument(pendingToleratedFindingsCount >= 0);

		Preconditions.checkArgument(falsePositivesCount >= 0);
		Preconditions.checkArgument(pendingFalsePositivesCount >= 0);
	}

	/**
	 * Sums field by field; a sum beyond Integer.MAX_VALUE wraps to a negative int, which the
	 * constructor then rejects.
	 */
	public static ExcludedFindingsCount merge(ExcludedFindingsCount left, ExcludedFindingsCount right) {
		int falsePositivesCount = left.falsePositivesCount + right.falsePositivesCount;
		int pendingFalsePositivesCount = left.pendingFalsePositivesCount + right.pendingFalsePositivesCount;

		int toleratedCount = left.toleratedFindingsCount + right.toleratedFindingsCount;
		int pendingToleratedCount = left.pendingToleratedFindingsCount
				+ right.pendingToleratedFindingsCount;

		int nonBlacklistedFindingsCount = left.nonExcludedFindingsCount
				+ right.nonExcludedFindingsCount;

		return new ExcludedFindingsCount(nonBlacklistedFindingsCount, toleratedCount, pendingToleratedCount,
				falsePositivesCount, pendingFalsePositivesCount);
	}

	public static ExcludedFindingsCount from(List<ExtendedTrackedFinding> findings) {
		// Each finding maps to a (flag type, resolved) pair, or to null when it has no flag, and
		// the CounterSet tallies how often each key occurs.
		CounterSet<Pair<EFindingBlacklistType, Boolean>> counts = findings.stream().map(finding -> {
			Optional<FindingBlacklistInfo> blacklistInfo = finding.getBlacklistInfo();
			return blacklistInfo
					.map(findingBlacklistInfo -> Pair.createPair(findingBlacklistInfo.getType(),
							findingBlacklistInfo.getApprovalState().resolved()))
					.orElse(null);
		}).collect(CounterSet.toCounterSet());

		// The null key counts unflagged findings. A resolved flag counts toward the tolerated or
		// false-positive total, and an unresolved one toward the matching pending total. For
		// example, one unflagged finding, one resolved toleration and one unresolved false
		// positive give (1, 1, 0, 0, 1).
		return new ExcludedFindingsCount(counts.getValue(null),
				counts.getValue(Pair.createPair(EFindingBlacklistType.TOLERATION, true)),
				counts.getValue(Pair.createPair(EFindingBlacklistType.TOLERATION, false)),
				counts.getValue(Pair.createPair(EFindingBlacklistType.FALSE_POSITIVE, true)),
				counts.getValue(Pair.createPair(EFindingBlacklistType.FALSE_POSITIVE, false)));
	}
}
