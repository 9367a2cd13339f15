/*
 * Filters tracked findings through a blacklist of finding IDs paired with blacklist info, keeping
 * each finding according to the chosen blacklisting option and writing the blacklist date,
 * rationale and user onto kept blacklisted findings. Every input finding is counted as
 * non-blacklisted, tolerated or false positive before the keep-or-drop decision, and these counts
 * are returned with the kept findings. The counters are instance fields reset at the start of each
 * filter call, so they only reflect the latest call. getBlacklist reads the ID-to-info pairs from
 * the blacklist index in the form the constructor takes.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Filters findings according to the settings of the blacklist.
 */
public class FindingsBlacklistFilter {

	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";
	/**
	 * Tallies from the most recent applyBlacklistFilter call; they are zeroed at its start rather
	 * than accumulated across calls.
	 */
	private int numberOfToleratedFindings;
	private int numberOfFalsePositives;
	private int numberOfNonBlacklistedFindings;

	private final EBlacklistingOption blacklistingOption;
	private final PairList<String, FindingBlacklistInfo> blackListedEntries;

	/**
	 * Constructor
	 *
	 * @param blacklistingOption  the type of blacklisting to perform
	 * @param blackListedEntries  the entries in the blacklist
	 */
	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption,
			PairList<String, FindingBlacklistInfo> blackListedEntries) {
		this.blacklistingOption = blacklistingOption;
		this.blackListedEntries = blackListedEntries;
	}

	/**
	 * Filters the {@link TrackedFinding}s through the blacklist.
	 *
	 * @param findings  the findings to filter
	 * @return returns {@link FindingsWithCount} that holds the filtered finding. The blacklist properties will be set on
	 * the relevant findings.
	 */
	public FindingsWithCount applyBlacklistFilter(List<TrackedFinding> findings) {
		resetFindingsCounters();

		// If the pair list holds the same finding ID twice, the later entry overwrites the earlier
		// one, so only the last info for that ID is used.
		Map<String, FindingBlacklistInfo> blacklistInfos = new HashMap<>();
		for (int i = 0; i < blackListedEntries.size(); i++) {
			blacklistInfos.put(blackListedEntries.getFirst(i), blackListedEntries.getSecond(i));
		}

		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			FindingBlacklistInfo blacklistInfo = blacklistInfos.get(finding.getId());
			// Counting happens before the inclusion check, so counts cover all input findings;
			// with ONLY_TOLERATED, a false positive is dropped from the result but still raises
			// numberOfFalsePositives.
			updateFindingCounters(blacklistInfo);
			if (!shouldFindingBeIncluded(blacklistingOption, blacklistInfo)) {
				continue;
			}

			if (blacklistInfo != null) {
				setBlacklistFindingProperties(finding, blacklistInfo);
			}
			result.add(finding);
		}

		return new FindingsWithCount(result, numberOfNonBlacklistedFindings, numberOfToleratedFindings,
				numberOfFalsePositives);
	}

	private static void setBlacklistFindingProperties(TrackedFinding finding, FindingBlacklistInfo blacklistInfo) {
		EFindingBlacklistType findingBlacklistType = blacklistInfo.getType();
		// An info with no type gets no properties, yet the finding is still kept under ALL or
		// ONLY_BLACKLISTED because the info itself is non-null.
		if (findingBlacklistType != null) {
			finding.setProperty(findingBlacklistType.getBlacklistDateFindingProperty(),
					blacklistInfo.getTimestamp());
			finding.setProperty(findingBlacklistType.getBlacklistRationaleFindingProperty(),
					blacklistInfo.getRationale());
			finding.setProperty(findingBlacklistType.getTolerationUserFindingProperty(), blacklistInfo.getUser());
		}
	}

	private static boolean shouldFindingBeIncluded(EBlacklistingOption blacklistingOption,
			FindingBlacklistInfo blacklistInfo) {
		switch (blacklistingOption) {
		case ONLY_BLACKLISTED:
			return blacklistInfo != null;
		case EXCLUDED:
			return blacklistInfo == null;
		case ONLY_FALSE_POSITIVES:
			return blacklistInfo != null
					&& blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE;
		case ONLY_TOLERATED:
			return blacklistInfo != null
					&& blacklistInfo.getType() == EFindingBlacklistType.TOLERATION;
		case ALL:
			return true;
		// Any option not listed here excludes every finding.
		default:
			return false;
		}
	}

	private void updateFindingCounters(FindingBlacklistInfo blacklistInfo) {
		// A blacklist entry without a type counts as non-blacklisted here, although EXCLUDED drops
		// it because its info is not null.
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
				// Any type besides false positive and toleration aborts the whole filter call with
				// this error.
				throw new AssertionError("Unknown blacklist type: " + blacklistInfo.getType());
			}
		}
	}

	/** Resets the finding counters. */
	private void resetFindingsCounters() {
		numberOfFalsePositives = 0;
		numberOfToleratedFindings = 0;
		numberOfNonBlacklistedFindings = 0;
	}

	/**
	 * Reads the blacklist from the {@link FindingBlacklistIndex} of the given project using the given history access
	 * option.
	 */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		FindingBlacklistIndex blacklistIndex = storageSystem.openProjectIndex(FindingBlacklistIndex.class,
				historyAccessOption);
		return blacklistIndex.getAllEntries();
	}

}
