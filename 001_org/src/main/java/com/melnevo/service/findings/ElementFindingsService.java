package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the list of findings for an element or a resource sub-tree. On queries
 * for individual files, one may also specify the boolean parameter "pretty", which - if
 * true - causes the findings to be adjusted to match a pretty printed version of the code
 * (see {@link TokenElementService}).
 */
@ASolmeRioService(id = "findings/", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Returns the list of findings for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TrackedFinding>", description = "Returns the findings for the element provided after the slash. "
        + "For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings in a "
        + "specific category and/or group. There is an upper limit for the number of returned findings.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", description = "If this is true, the findings are adjusted to match a pretty printed version of the code. "
                + "This may not be used together with recursive queries to directories.", required = false),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.ALL_FINDINGS_PARAMETER,
                methods = EHttpMethod.GET, description = "If this is true, the finding list is not truncated to 300 elements.",
                required = false),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.INCLUDE_COUNT_INFORMATION_PARAMETER,
                methods = EHttpMethod.GET, description = "If this is true, the finding list is not returned plainly, but wrapped in in a FindingsWithCount object, that countains additional count information.",
                required = false),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.START_INDEX_PARAMETER,
                methods = EHttpMethod.GET, description = "If this parameter is given, the findings returned will start from this index (0 based), i.e. the first start findings "
                + "in the list (for current sorting) will be skipped.",
                required = false),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.MAX_RESULTS_PARAMETER,
                methods = EHttpMethod.GET,
                description = "Limits the number of findings returned. If also the parameter 'all' is used, the limit is ignored. Providing no limit will use the default limit of 300.",
                required = false),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.QUALIFIED_NAME_PARAMETER,
                methods = EHttpMethod.GET,
                description = "If this parameter is given, general findings and such covering the specified qualified location are returned.",
                required = false),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.EXPORT_FORMAT_PARAMETER_NAME,
                methods = EHttpMethod.GET,
                description = "Sets the export format used. If this is set, a download header will be added. If"
                        + " this is not given, XML or JSON is returned as usual.",
                required = false)})
public class ElementFindingsService extends ElementFindingsServiceBase {

    /** Parameter for not limiting number of findings returned. */
    public static final String ALL_FINDINGS_PARAMETER = "all";

    /** Parameter for returning count information on the number of findings. */
    public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

    /** Parameter for output offset. */
    public static final String START_INDEX_PARAMETER = "start";

    /** Parameter for limiting the output. */
    public static final String MAX_RESULTS_PARAMETER = "max";

    /** Parameter for constricting the output in regards to a qualified location. */
    public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

    /** Parameter for defining the Export Format. */
    public static final String EXPORT_FORMAT_PARAMETER_NAME = "format";

    /** The default maximum number of findings to return. */
    public static final int FINDINGS_LIMIT = 300;

    /** {@inheritDoc} */
    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
                                  boolean recursive) throws StorageException, ServiceException {
        // Filtering and sorting run on the complete result set, so the start and max paging
        // applies to the final filtered order and not to raw index order.
        List<TrackedFinding> filteredFindings = retrieveFilteredSortedFindings(query, uniformPath, historyAccessOption,
                recursive);
        // Paging happens before the pretty-print adjustment and the qualified-name filter, so both
        // of those can return fewer entries than "max" asked for.
        List<TrackedFinding> selectedFindings = selectFindingsRange(filteredFindings, query);
        boolean pretty = query.getBooleanParameter("pretty");
        // The pretty-print adjuster is built for the query target as a single file, so this option
        // only makes sense on queries for one file.
        if (pretty) {
            // Findings whose location cannot be mapped into the pretty-printed code are dropped
            // here, not kept at their old location.
            selectedFindings = prettyPrintAdjustFindings(selectedFindings, query.getTargetAsUniformPath(),
                    historyAccessOption);
        }

        // This filter runs after paging, so with qualified-name set, a page can come back short or
        // empty even when later pages hold matching findings.
        String qualifiedName = query.getStringParameter(QUALIFIED_NAME_PARAMETER);
        if (qualifiedName != null) {
            selectedFindings = filterFindingsByQualifiedName(selectedFindings, qualifiedName);
        }
        // Death commits are filled in only for the findings that are returned, which keeps the
        // lookup cost bounded by the page size.
        updateDeathCommits(selectedFindings, historyAccessOption);

        String formatString = query.getStringParameter(EXPORT_FORMAT_PARAMETER_NAME);
        if (formatString != null) {
            // The format name is matched ignoring case, so "CSV" and "csv" select the same
            // constant; an unknown name gives null and leads to a bad-request error.
            EFindingsExportFormat format = EnumUtils
                    .valueOfIgnoreCase(EFindingsExportFormat.class, formatString);
            if (format == null) {
                throw new BadRequestException("Invalid export format: " + formatString);
            }
            // An export returns all selected findings as a download and skips the count wrapper,
            // even when with-count is also set.
            return format.createFindingsExportDownload(selectedFindings,
                    BaseUrlOption.getBaseUrl(getGlobalStorageSystem()),
                    getServiceInfo().getProjectName());
        }

        // These counters are instance fields that applyBlacklistFilter set during
        // retrieveFilteredSortedFindings. They describe the whole filtered set, not the returned
        // page.
        if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
            return new FindingsWithCount(selectedFindings, numberOfNonBlacklistedFindings, numberOfToleratedFindings,
                    numberOfFalsePositives);
        }

        return selectedFindings;
    }

    /**
     * Retrieves all the findings for the given uniformPath and returns a list sorted by
     * some default values or by the supplied sorting criteria.
     */
    protected List<TrackedFinding> retrieveFilteredSortedFindings(HttpQuery query, String uniformPath,
            HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException, ServiceException {
        // The findings index is opened at the requested history point, so non-recursive lookups
        // see the findings as they were at that commit or branch.
        TrackedFindingsIndex index = openFindingsIndex(historyAccessOption);

        FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);

        // Category and group filters are applied first, on the raw index lists. The baseline,
        // assessment, regex, task and blacklist filters then narrow the result in this order.
        List<TrackedFinding> filteredFindings = retrieveFindings(uniformPath, historyAccessOption, recursive, index,
                filterSettings);
        filteredFindings = filterByBaseline(query, filteredFindings);
        filteredFindings = FindingFilterUtils.filterByAssessment(filteredFindings, filterSettings);
        filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings);

        TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
        filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings, taskIndex, filterSettings);
        // The blacklist filter must run before the rationale filter. It also records the
        // tolerated, false-positive and non-blacklisted counts used by with-count.
        filteredFindings = applyBlacklistFilter(query, filteredFindings);
        filteredFindings = FindingFilterUtils.filterByBlacklistRationale(filteredFindings,
                filterSettings.getBlacklistRationaleFilter(),
                FindingsBlacklistFilter.getBlacklist(getProjectStorageSystem(), determineHistoryOption(query)));

        // Sorting happens last, after every filter, so the paging in processQuery works on a
        // stable order.
        sortFindings(filteredFindings, query);
        return filteredFindings;
    }

    /**
     * Retrieves all findings in a given UniformPath (recursively if requested), filtered by the categories and
     * groups provided with the FindingFilterSettings.
     */
    private List<TrackedFinding> retrieveFindings(String uniformPath, HistoryAccessOption historyAccessOption,
            boolean recursive, TrackedFindingsIndex index, FindingsFilterSettings filterSettings) throws StorageException {
        // A fresh list is returned, so later filters and sorting never change a list held by the
        // index.
        List<TrackedFinding> filteredFindings = new ArrayList<>();

        if (recursive) {
            filteredFindings.addAll(FindingFilterUtils.filterByCategoryAndGroups(
                    getFindingsRecursive(uniformPath, historyAccessOption), filterSettings));
        } else {
            // The unchecked cast relies on the index storing an ArrayList of findings for each
            // path. A path with no entry yields null and gives an empty result.
            @SuppressWarnings("unchecked")
            ArrayList<TrackedFinding> findings = (ArrayList<TrackedFinding>) index
                    .getValue(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath));
            if (findings != null) {
                filteredFindings.addAll(FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings));
            }
        }
        return filteredFindings;
    }

    /** Returns only findings that affect the given qualified name. */
    private static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
            String qualifiedName) {
        List<TrackedFinding> selectedFindings = new ArrayList<>();

        for (TrackedFinding finding : findings) {
            if (isFindingRelevant(qualifiedName, finding)) {
                selectedFindings.add(finding);
            }
        }
        return selectedFindings;
    }

    /** Returns true if the finding affects the given qualified name. Does not include nested children. */
    private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
        // Only findings whose primary location is a qualified-name location can match. A finding
        // that matches only through a secondary location still needs a qualified primary location.
        if (finding.getLocation() instanceof QualifiedNameLocation) {
            if (affectsDirectSubBlock(qualifiedName, ((QualifiedNameLocation) finding.getLocation()).getQualifiedName()))
                return true;

            for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
                if (secondaryLocation instanceof QualifiedNameLocation && affectsDirectSubBlock(qualifiedName,
                        ((QualifiedNameLocation) secondaryLocation).getQualifiedName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the direct sub-block indicated by the given qualified name (i.e.
     * the element immediately starting with the given qualified name) is affected
     * by the findings location (last given element name in the qualified name, i.e.
     * latest element in the path list). Does not check on nested children.
     */
    private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
        // The prefix must end at a path separator, so "a/b" does not match "a/bc/x".
        if (findingLocation.startsWith(qualifiedName + "/")) {
            // The replace call removes every occurrence of the name, not just the leading one.
            findingLocation = findingLocation.replace(qualifiedName, "");
            // After the prefix is removed, exactly one '/' must remain. For example, "pkg/A"
            // against "pkg/A/m" leaves "/m", which has one slash and matches, while "pkg/A/m/n"
            // leaves two slashes and does not match.
            int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
            return (numberOfSubBlocks == 1);
        }
        return false;
    }

    /**
     * Select the requested range of findings based upon the findings list
     * and the request parameters.
     *
     * @param findings
     *            The complete list of findings in the requested
     *            sorting order.
     * @param query
     *            The request parameter with the start index and
     *            range to return (unless the all-findings flag is set).
     * @return The selected (sub)list for the request parameter's range.
     * @throws BadRequestException if a parameter failed to parse.
     */
    private static List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings, HttpQuery query)
            throws BadRequestException {
        int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
        // With no max given, the default is FINDINGS_LIMIT. For example, start=600 with the
        // default gives end=900, which is then capped at the list size.
        int end = start + query.getIntParameter(MAX_RESULTS_PARAMETER, FINDINGS_LIMIT);

        // if the result range is smaller than the actual list
        end = Math.min(end, findings.size());
        // The "all" flag ignores max but still honors start, so "all" with start=10 returns
        // everything from index 10 on.
        if (query.getBooleanParameter(ALL_FINDINGS_PARAMETER)) {
            // no range
            end = findings.size();
        }

        // A start past the end of the list, or max=0, returns an empty list instead of letting
        // subList throw.
        if (start >= end) {
            // the range is invalid, return an empty list
            return new ArrayList<>();
        }

        // The sublist is copied so later filtering builds new lists and never touches a view of
        // the sorted list.
        return new ArrayList<>(findings.subList(start, end));
    }

    /** Adjusts all findings to match a pretty printed version of their code. */
    private ArrayList<TrackedFinding> prettyPrintAdjustFindings(List<TrackedFinding> findings,
            UniformPath uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException, ServiceException {
        LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath,
                historyAccessOption, getProjectStorageSystem());

        ArrayList<TrackedFinding> adjustedFindings = new ArrayList<>();

        for (TrackedFinding finding : findings) {
            ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
            if (adjustedLocation != null) {
                // The finding is changed in place, so its adjusted location is visible to anyone
                // else who holds this same TrackedFinding object.
                finding.setLocation(adjustedLocation);
                adjustedFindings.add(finding);
            }

        }
        return adjustedFindings;
    }

    /**
     * WrapperClass which adds count information to the List of Findings.
     *
     * Example: toleratedFindingsCount = 5  --> if blacklisted=tolerated or blacklisted=all
     * is set, the returned findings contain 5 blacklisted findings.
     * toleratedFindingsCount = 0 --> no blacklisted findings in this list.
     */
    @ExportToJavaScript
    public static class FindingsWithCount {

        /** The name of the {@link #findings} property. */
        private static final String FINDINGS_PROPERTY = "findings";

        /** The name of the {@link #nonBlacklistedFindingsCount} property. */
        private static final String NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY = "nonBlacklistedFindingsCount";

        /** The name of the {@link #toleratedFindingsCount} property. */
        private static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";

        /** The name of the {@link #falsePositivesCount} property. */
        private static final String FALSE_POSITIVES_COUNT_PROPERTY = "falsePositivesCount";

        @JsonProperty(FINDINGS_PROPERTY)
        private final List<TrackedFinding> findings;

        @JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY)
        private final int nonBlacklistedFindingsCount;

        @JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY)
        private final int toleratedFindingsCount;

        @JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY)
        private final int falsePositivesCount;

        /** Constructor. */
        @JsonCreator
        public FindingsWithCount(@JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding> findings, @JsonProperty(
                NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY) int nonBlacklistedFindingsCount,
                @JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount,
                @JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount) {
            this.findings = findings;
            this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
            this.toleratedFindingsCount = toleratedFindingsCount;
            this.falsePositivesCount = falsePositivesCount;
        }

        /** Returns the list of all findings affecting the currently requested element. */
        public List<TrackedFinding> getFindings() {
            return findings;
        }

        /**
         * Returns the number of non-blacklisted findings in the currently requested list.
         */
        public int getNonBlacklistedFindingsCount() {
            return nonBlacklistedFindingsCount;
        }

        /**
         * Returns the number of tolerated findings in the currently requested list.
         */
        public int getToleratedFindingsCount() {
            return toleratedFindingsCount;
        }

        /**
         * Returns the number of false positives in the currently requested list.
         */
        public int getFalsePositivesCount() {
            return falsePositivesCount;
        }
    }
}
