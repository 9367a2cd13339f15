package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for services that allow filtering findings.
 */
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered.", required = false),
        @ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filter. All mentioned"
                + " assessment colors will be filtered out and not included in the result."),
        @ASolmeRioServiceParameterDoc(name = "regex", description = "The regex filter. Filters findings by this regex. Considered Fields are "
                + "Message and Location. Matches will be included in the result."),
        @ASolmeRioServiceParameterDoc(name = "exclude-regex", description = "Whether regex excludes or includes findings."),
        @ASolmeRioServiceParameterDoc(name = FilteredFindingsServiceBase.CHANGED_CODE_FINDINGS_PARAMETER_NAME, description = "If this is true, "
                + "findings in changed code as included as well. Only used if a baseline is provided as well.", required = false),
        @ASolmeRioServiceParameterDoc(name = "blacklisted", description = "The blacklist filering option. "
                + "Type: EBlacklistingOption.") })
public abstract class FilteredFindingsServiceBase extends ResourceServiceBase {



    /** The description of the {@code baseline} parameter. */
    public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

    /** Should findings in changed code be included, when using a baseline. */
    public static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

    /** the number of tolerated findings dependent on the query. */
    protected int numberOfToleratedFindings = 0;

    /** the number of false positives dependent on the query. */
    protected int numberOfFalsePositives = 0;

    /** the number of non blacklisted findings dependent on the query. */
    protected int numberOfNonBlacklistedFindings = 0;


    /**
     * Returns the findings index for the given history access option.
     */
    protected TrackedFindingsIndex openFindingsIndex(HistoryAccessOption historyAccessOption) throws StorageException {
        return openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
    }

    /**
     * Filters the given list of findings by the baseline given
     * in the {@link HttpQuery}. If no baseline is given, the unfiltered list will be
     * returned.
     */
    protected List<TrackedFinding> filterByBaseline(HttpQuery query, List<TrackedFinding> findings)
            throws StorageException, ServiceException {
        // A return value of -1 means no baseline was requested, and the list is returned unchanged
        // as a copy.
        long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query, getProjectStorageSystem());
        if (baselineTimestamp == -1) {
            return new ArrayList<>(findings);
        }

        List<TrackedFinding> baselineRejected = new ArrayList<>();
        List<TrackedFinding> baselinedFindings = new ArrayList<>();

        for (TrackedFinding finding : findings) {
            // A finding born at or before the baseline timestamp counts as old. Only findings born
            // strictly after it pass.
            if (finding.getBirthCommit().getTimestamp() <= baselineTimestamp) {
                baselineRejected.add(finding);
            } else {
                baselinedFindings.add(finding);
            }
        }

        // When the changed-code flag is set, some old findings are added back, limited to those
        // that the code change index puts in code changed since the baseline.
        if (query.getBooleanParameter(CHANGED_CODE_FINDINGS_PARAMETER_NAME)) {
            CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, determineHistoryOption(query));
            baselinedFindings
                    .addAll(codeChangeIndex.reduceToFindingsInChangedCode(baselineRejected, baselineTimestamp));
        }

        // Findings that are added back come after the newer ones, but processQuery sorts the list
        // later anyway.
        return baselinedFindings;
    }

    /**
     * Returns all findings in the folder specified in the uniform path parameter or
     * one of its sub-folders (the whole subtree).
     *
     * @param uniformPath
     *            the uniform path to the folder (starting below the findings service).
     */
    protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException {
        PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
                .getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, uniformPath);

        List<TrackedFinding> findings = new ArrayList<>();
        // The per-path lists are merged in the order the utility returns them, and the path keys
        // are dropped.
        for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
            findings.addAll(pair.getSecond());
        }
        return findings;
    }

    /**
     * Enrich the findings with their death commit, if they are still alive, lazily. The death
     * commit is the last time the finding was seen alive, and not the time the finding was
     * actually untracked, as it can be inferred that the finding was alive up until finding.getDeathCommit().
     * A finding is only considered dead, if it is not present at the latest commit.
     */
    protected void updateDeathCommits(List<TrackedFinding> findings, HistoryAccessOption historyAccessOption)
            throws StorageException {
        // At HEAD every finding shown is still alive, so there is no earlier death commit to look
        // up.
        if (historyAccessOption.isReadHead()) {
            // we cannot possibly determine the death commit at HEAD
            return;
        }
        String branchName = historyAccessOption.getBranchName();
        // The death commit is read from the head of the same branch, because only the latest state
        // shows whether a finding later disappeared.
        HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branchName);
        openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead).updateDeathCommits(findings);
    }

    @Override
    public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
        FindingBlacklistIndex blacklistIndex = getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
                determineHistoryOption(query));
        // Adding the blacklist's last-change time to the hash makes cached responses invalid
        // whenever blacklisting changes. A value of -1 stands for a blacklist that was never
        // changed.
        return Digester.createMD5Digest(super.generateContentHash(query)
                + blacklistIndex.getLastChangeTimestamp().orElse(-1L));
    }

    /**
     * Applies a blacklist filter on the findings. The blacklisting string is acquired out of the query,
     * and needs to be an entry of {@link EBlacklistingOption}.
     */
    protected List<TrackedFinding> applyBlacklistFilter(HttpQuery query, List<TrackedFinding> findings)
            throws StorageException, BadRequestException {
        // When the parameter is missing, "excluded" is used. An unknown value makes
        // valueOfIgnoreCase return null, and that null is passed on to the filter.
        EBlacklistingOption blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
                query.getStringParameter("blacklisted", "excluded"));
        PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter.getBlacklist(getProjectStorageSystem(),
                determineHistoryOption(query));
        FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(blacklistingOption, blackListedEntries);
        List<TrackedFinding> filteredFindings = findingsBlacklistFilter.applyBlacklistFilter(findings);
        // The counters are stored on the service instance, so they reflect the most recent call to
        // this method.
        updateFindingCounters(findingsBlacklistFilter);
        return filteredFindings;
    }

    /**
     * Updates the tolerated, false positive and non-blacklisted findings counters.
     */
    private void updateFindingCounters(FindingsBlacklistFilter findingsBlacklistFilter) {
        numberOfToleratedFindings = findingsBlacklistFilter.getNumberOfToleratedFindings();
        numberOfFalsePositives = findingsBlacklistFilter.getNumberOfFalsePositives();
        numberOfNonBlacklistedFindings = findingsBlacklistFilter.getNumberOfNonBlacklistedFindings();
    }

}
