package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for all services which render findings. Provides baselining and
 * blacklist filtering.
 * 
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name or baseline timestamp, with regards to which the "
				+ "findings shall be filtered.", required = false),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filter. "
				+ "All mentioned assessment colors will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regex filter. Filters findings by "
				+ "this regex. Considered Fields are Message and Location. Matches will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = "exclude-regex", description = "Whether regex excludes or "
				+ "includes findings."),

		@ASolmeRioServiceParameterDoc(name = FilteredFindingsServiceBase.CHANGED_CODE_FINDINGS_PARAMETER_NAME, description="If this is true, " +
				"findings in changed code as included as well. Only used if a baseline is provided as well.",
				required = false),
		@ASolmeRioServiceParameterDoc(name = FilteredFindingsServiceBase.BLACKLISTING_PARAMETER_NAME, description="The blacklist filering option. Type: EBlacklistingOption.")})
public abstract class FilteredFindingsServiceBase extends ResourceServiceBase {
	
	/**
	 * Description of the baseline parameter.
	 */
	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/**
	 * Service parameter name for fetching findings in changed code where they would otherwise be baselined.
	 */
	public static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

	/**
	 * Service parameter name for blacklisted findings.
	 */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";

	/** number of findings that are tolerated due to an assessment */
	protected int numberOfToleratedFindings = 0;

	/** number of findings that are false positives */
	protected int numberOfFalsePositives = 0;

	/** number of findings that are not blacklisted at all */
	protected int numberOfNonBlacklistedFindings = 0;

	/** Determines the kind of blacklisted findings that should be retrieved. */
	public enum EBlacklistingOption {

		/**
		 * Default option corresponding to not retrieving any type of blacklisted finding.
		 */
		EXCLUDED,

		/** Corresponds to retrieving all findings regardless of their blacklisted status. */
		ALL,

		/** Corresponds to retrieving only the blacklisted findings. */
		ONLY_BLACKLISTED,

		/** Corresponds to retrieving only the findings tolerated due to an assessment. */
		ONLY_TOLERATED,

		/** Corresponds to retrieving only the findings known as false positives. */
		ONLY_FALSE_POSITIVES
	}

	/**
	 * Opens the tracked findings index with the given options.
	 * 
	 * @param historyAccessOption the history access option.
	 * @return the resulting index
	 */
	@SuppressWarnings("unchecked")
	protected TrackedFindingsIndex openFindingsIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
	}

	/**
	 * Filters a list of findings with regard to a baseline.
	 * 
	 * @param query the query
	 * @param findings the list of findings to filter
	 * @return the filtered findings
	 */
	protected List<TrackedFinding> filterByBaseline(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException, ServiceException {

		// BaseliningUtils returns -1 when the query names no baseline. In that case nothing is
		// filtered, and a new list is returned rather than the input list.
		long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query, getProjectStorageSystem());
		if (baselineTimestamp == -1L) {
			return new ArrayList<>(findings);
		}

		// The names are inverted. "baselineRejected" holds findings born at or before the
		// baseline, which are dropped. "baselinedFindings" holds findings born after it, which are
		// kept.
		List<TrackedFinding> baselineRejected = new ArrayList<>();
		List<TrackedFinding> baselinedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The comparison is inclusive, so a finding born exactly at the baseline timestamp
			// counts as old and is dropped.
			if (finding.getBirthCommit().getTimestamp() <= baselineTimestamp) {
				baselineRejected.add(finding);
			} else {
				baselinedFindings.add(finding);
			}
		}

		// This is reachable only when a baseline exists, because of the early return above. It
		// re-adds old findings that lie in code changed since the baseline, appending them after
		// the newer findings.
		if (query.getBooleanParameter(CHANGED_CODE_FINDINGS_PARAMETER_NAME)) {
			CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, determineHistoryOption(query));
			baselinedFindings.addAll(
					codeChangeIndex.reduceToFindingsInChangedCode(
							baselineRejected, baselineTimestamp, getLogger()));
		}

		return baselinedFindings;
	}

	/**
	 * Filters the findings with respect to the blacklist.
	 * 
	 * @throws StorageException if the blacklist index cannot be accessed.
	 * 
	 * @return the filtered finding
	 */
	protected List<TrackedFinding> applyBlacklistFilter(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException, BadRequestException {

		EBlacklistingOption blacklistingOption = getBlacklistingOptionFromQuery(query);
		PairList<String, FindingBlacklistInfo> blackListedEntries = getBlacklist(query);
		// Blacklist entries are keyed by finding ID. If an ID occurs twice in the pair list, the
		// later entry wins.
		Map<String, FindingBlacklistInfo> blacklistInfos = new HashMap<>();

		for (int i = 0; i < blackListedEntries.size(); i++) {
			blacklistInfos.put(blackListedEntries.getFirst(i), blackListedEntries.getSecond(i));
		}

		List<TrackedFinding> result = new ArrayList<>();
		for (int i = 0; i < findings.size(); i++) {

			TrackedFinding finding = findings.get(i);
			FindingBlacklistInfo blacklistInfo = blacklistInfos.get(finding.getId());

			// Counting happens before filtering, so the counters cover every input finding,
			// including ones removed below. They are instance fields and are never reset in this
			// class, so repeated calls accumulate.
			updateFindingCounters(blacklistInfo);

			if (shouldFindingBeFiltered(blacklistingOption, blacklistInfo)) {
				continue;
			}
			// Blacklist date and rationale are written onto the finding object itself, and only
			// for findings that stay in the result.
			if (blacklistInfo != null) {
				setBlacklistFindingProperties(finding, blacklistInfo);
			}
			result.add(finding);
		}

		return result;
	}

	/** Sets the properties for a finding according to a blacklist entry. */
	private static void setBlacklistFindingProperties(TrackedFinding finding,
			FindingBlacklistInfo blacklistInfo) {
		finding.setProperty(blacklistInfo.getType().getBlacklistDateFindingProperty(),
				blacklistInfo.getTimestamp());
		finding.setProperty(blacklistInfo.getType().getBlacklistRationaleFindingProperty(),
				blacklistInfo.getRationale());
	}

	/** Determines whether a given finding should be filtered. */
	private static boolean shouldFindingBeFiltered(EBlacklistingOption blacklistingOption,
			FindingBlacklistInfo blacklistInfo) {
		// EXCLUDED drops any blacklisted finding. ONLY_BLACKLISTED drops unlisted ones.
		// ONLY_FALSE_POSITIVES keeps only FALSE_POSITIVE entries, and ONLY_TOLERATED keeps only
		// TOLERATION entries. ALL drops nothing.
		return (blacklistingOption == EBlacklistingOption.ONLY_BLACKLISTED && blacklistInfo == null) ||
				(blacklistingOption == EBlacklistingOption.EXCLUDED && (blacklistInfo != null)) ||
				(blacklistingOption == EBlacklistingOption.ONLY_FALSE_POSITIVES &&
						(blacklistInfo == null || blacklistInfo.getType() == EFindingBlacklistType.TOLERATION)) ||
				(blacklistingOption == EBlacklistingOption.ONLY_TOLERATED &&
						(blacklistInfo == null || blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE));
	}

	/**
	 * Updates the finding counters.
	 * 
	 * @param blacklistInfo the finding blacklisting information, is null, if the finding was not
	 *            blacklisted.
	 */
	private void updateFindingCounters(FindingBlacklistInfo blacklistInfo) throws AssertionError {
		// A null entry means the finding is not blacklisted. Any blacklist type other than
		// FALSE_POSITIVE or TOLERATION throws, so a new type needs its own case here.
		if (blacklistInfo != null) {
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

		} else {
			numberOfNonBlacklistedFindings++;
		}

	}

	/**
	 * Returns the blacklist.
	 * 
	 * @param query the query
	 * @return the blacklist
	 */
	protected PairList<String, FindingBlacklistInfo> getBlacklist(HttpQuery query)
			throws StorageException, BadRequestException {
		// The blacklist is read at the same history point as the query, not necessarily at the
		// branch head.
		FindingBlacklistIndex blacklistIndex = getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(query));
		PairList<String, FindingBlacklistInfo> allBlackListedEntries = blacklistIndex.getAllEntries();
		return allBlackListedEntries;
	}

	/**
	 * Returns all findings based on a given root path using global findings and architecture aware
	 * mappings.
	 * 
	 * @param uniformPath root path
	 * @param historyAccessOption history option
	 * @return List of findings
	 */
	protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(
				getProjectStorageSystem(), historyAccessOption, uniformPath, getLogger());

		List<TrackedFinding> findings = new ArrayList<>();
		// The per-path lists are concatenated in the order of the pairs, without merging.
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}

		return findings;
	}
	/**
	 * Updates the death commit of findings for the branch in the given history option by looking them up in the latest
	 * version of the branch. Doesn't update the death commits if the history option points to the branch head.
	 */
    protected void updateDeathCommits(List<TrackedFinding> findings, HistoryAccessOption historyAccessOption) throws StorageException {
        // When reading the head, the findings already carry the head's death commits.
        if (historyAccessOption.isReadHead()) {
            return;
        }
        String branchName = historyAccessOption.getBranchName();
        // The lookup always uses the branch head, whatever timestamp the given option points to.
        HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branchName);
        TrackedFindingsByIdIndex findingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead);
        findingsByIdIndex.updateDeathCommits(findings);
    }
    
    /**
     * Returns the blacklisting-option based on the given query.
     */
    protected EBlacklistingOption getBlacklistingOptionFromQuery(HttpQuery query) {
        EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;
        // If the parameter is absent, the option defaults to EXCLUDED. A given value is matched
        // case-insensitively against the enum names.
        if (query.getStringParameter(BLACKLISTING_PARAMETER_NAME) != null) {
            blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
                    query.getStringParameter(BLACKLISTING_PARAMETER_NAME));
        }
        return blacklistingOption;
    }

    /**
     * Extends the generateContentHash method to also include the time of the last blacklist modification.
     *
     * @param query the query
     * @return the hash
     */
    @Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		FindingBlacklistIndex blacklistIndex = getProjectStorageSystem().openProjectIndex(
				FindingBlacklistIndex.class, determineHistoryOption(query));

		// Adding the last blacklist change time makes the hash change whenever the blacklist
		// changes. When no change is recorded, -1 is used. For example, a base hash "abc" with
		// change time 1500 is digested as "abc1500".
		return Digester.createMD5Digest(super.generateContentHash(query) + String.valueOf(blacklistIndex
				.getLastChangeTimestamp().orElse(-1L)));
	}
}
