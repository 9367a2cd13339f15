/*
 * Filters tracked findings by looking up each finding's id among blacklist entries and keeping or
 * dropping it according to the chosen option. Kept findings that have an entry get that entry's
 * date and rationale copied into finding properties. The intended order is: build the filter with
 * an option and entries (for example from getBlacklist), call applyBlacklistFilter, then read the
 * counters. The counters describe only the most recent call.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Filters findings based on the given blacklisting option and counts the processed findings by their blacklisting
 * state.
 */
public class FindingsBlacklistFilter {

	/** Name of the parameter selecting the {@link EBlacklistingOption}. */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";

	/**
	 * The counters are updated for every input finding before it is filtered, so together they
	 * describe the whole input list rather than the result. Their sum equals the size of the last
	 * input list.
	 */
	private int numberOfToleratedFindings;
	private int numberOfFalsePositives;
	private int numberOfNonBlacklistedFindings;

	private EBlacklistingOption blacklistingOption;
	private PairList<String, FindingBlacklistInfo> blackListedEntries;

	/** Creates a filter instance with the given {@link EBlacklistingOption} and blacklist entries. */
	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption,
			PairList<String, FindingBlacklistInfo> blackListedEntries) {
		this.blacklistingOption = blacklistingOption;
		this.blackListedEntries = blackListedEntries;
	}

	/**
	 * Returns the findings matching the blacklisting option. Blacklisted findings that are kept get their blacklist
	 * date and rationale set as properties. Also updates the finding counters.
	 */
	public List<TrackedFinding> applyBlacklistFilter(List<TrackedFinding> findings) {
		// Reset first so counts from an earlier call don't accumulate.
		resetFindingsCounters();

		// The id lookup map is rebuilt on each call. If the same id appears twice in the entries,
		// the later entry overwrites the earlier one.
		Map<String, FindingBlacklistInfo> blacklistInfos = new HashMap<>();
		for (int i = 0; i < blackListedEntries.size(); i++) {
			blacklistInfos.put(blackListedEntries.getFirst(i), blackListedEntries.getSecond(i));
		}
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			FindingBlacklistInfo blacklistInfo = blacklistInfos.get(finding.getId());
			// Counting happens before the filter check, so dropped findings are still counted. For
			// example, with ONLY_TOLERATED a FALSE_POSITIVE finding is dropped but still
			// increments numberOfFalsePositives.
			updateFindingCounters(blacklistInfo);

			if (shouldFindingBeFiltered(blacklistingOption, blacklistInfo)) {
				continue;
			}

			if (blacklistInfo != null) {
				setBlacklistFindingProperties(finding, blacklistInfo);
			}
			result.add(finding);

		}
		return result;
	}

	private void setBlacklistFindingProperties(TrackedFinding finding, FindingBlacklistInfo blacklistInfo) {
		EFindingBlacklistType findingBlacklistType = blacklistInfo.getType();
		// An entry without a type sets no properties, and the counters treat it as
		// non-blacklisted.
		if (findingBlacklistType != null) {
			finding.setProperty(findingBlacklistType.getBlacklistDateFindingProperty(), blacklistInfo.getTimestamp());
			finding.setProperty(findingBlacklistType.getBlacklistRationaleFindingProperty(),
					blacklistInfo.getRationale());
		}
	}

	private boolean shouldFindingBeFiltered(EBlacklistingOption blacklistingOption,
			FindingBlacklistInfo blacklistInfo) {
		switch (blacklistingOption) {
			case ONLY_BLACKLISTED:
				return blacklistInfo == null;
			case EXCLUDED:
				return blacklistInfo != null;
			case ONLY_FALSE_POSITIVES:
				return blacklistInfo == null || blacklistInfo.getType() == EFindingBlacklistType.TOLERATION;
			case ONLY_TOLERATED:
				return blacklistInfo == null || blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE;
			// Covers ALL; nothing is filtered.
			default:
				return false;
		}
	}

	private void updateFindingCounters(FindingBlacklistInfo blacklistInfo) {
		// Any type other than the two handled here throws AssertionError. That aborts the call
		// partway through the list and leaves the counters partly updated.
		if (blacklistInfo == null || blacklistInfo.getType() == null) {
			numberOfNonBlacklistedFindings++;
		} else {
			switch (blacklistInfo.getType()) {
				case FALSE_POSITIVE:
					numberOfFalsePositives++;
					break;
				case TOLERATION:
					numberOfToleratedFindings++;
					break;
				default:
					throw new AssertionError("Unknown blacklist type: " + blacklistInfo.getType());
			}
		}
	}

	private void resetFindingsCounters() {
		numberOfFalsePositives = 0;
		numberOfToleratedFindings = 0;
		numberOfNonBlacklistedFindings = 0;
	}

	/** Retrieves all blacklist entries using the given history access option. */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(SchemaAwareStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {

		// The index is opened with the given history option, so the returned entries reflect that
		// point in the branch history.
		FindingBlacklistIndex blacklistIndex = storageSystem.openProjectIndex(FindingBlacklistIndex.class,
				historyAccessOption);

		return blacklistIndex.getAllEntries();
	}

	/**
	 * This value is zero until applyBlacklistFilter has run, and it is replaced on each later
	 * call.
	 */
	public int getNumberOfToleratedFindings() {
		return numberOfToleratedFindings;
	}

	public int getNumberOfFalsePositives() {
		return numberOfFalsePositives;
	}

	public int getNumberOfNonBlacklistedFindings() {
		return numberOfNonBlacklistedFindings;
	}
}
