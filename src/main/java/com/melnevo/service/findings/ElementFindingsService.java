package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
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
 * This is the JSON/XML service object for listing findings on elements and element trees. The result returned is
 * either a list of {@link TrackedFinding} objects or a {@link FindingsWithCount}. In addition to this format, a
 * download can be created by selecting another format using the {@link #EXPORT_FORMAT_PARAMETER_NAME} parameter
 */
@ASolmeRioService(id = "findings/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of findings for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TrackedFinding>", description = "Returns the findings for the element provided after the slash. For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings in a specific category and/or group. There is an upper limit for the number of returned findings.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", required = false, description = "If this is true, the findings are adjusted to match a pretty printed version of the code. This may not be used together with recursive queries to directories."),
		@ASolmeRioServiceParameterDoc(name = "all", methods = EHttpMethod.GET, required = false, description = "If this is true, the finding list is not truncated to 300 elements."),
		@ASolmeRioServiceParameterDoc(name = "with-count", methods = EHttpMethod.GET, required = false, description = "If this is true, the finding list is not returned plainly, "
				+ "but wrapped in in a FindingsWithCount object, that countains additional count information."),
		@ASolmeRioServiceParameterDoc(name = "start", methods = EHttpMethod.GET, required = false, description = "If this parameter is given, "
				+ "the findings returned will start from this index (0 based), i.e. the first start findings in the list (for current sorting) will be skipped."),
		@ASolmeRioServiceParameterDoc(name = "max", methods = EHttpMethod.GET, required = false, description = "Limits the number of findings returned. If also the parameter 'all' "
				+ "is used, the limit is ignored. Providing no limit will use the default limit of 300."),
		@ASolmeRioServiceParameterDoc(name = "qualified-name", methods = EHttpMethod.GET, required = false, description = "If this parameter is given, general findings and such covering the specified qualified location are returned."),
		@ASolmeRioServiceParameterDoc(name = "format", methods = EHttpMethod.GET, required = false, description = "Sets the export format used. If this is set, a download header will be added. "
				+ "If this is not given, XML or JSON is returned as usual.")})
public class ElementFindingsService extends ElementFindingsServiceBase {

	/** Parameter name that is used to disable truncation of the finding list. */
	public static final String ALL_FINDINGS_PARAMETER = "all";

	/** Parameter name that is used to trigger returning the findings wrapped in a {@link FindingsWithCount}. */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/** Parameter name for the range start. */
	public static final String START_INDEX_PARAMETER = "start";

	/** Parameter name for the maximum number of findings. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/**
	 * Parameter to limit displayed findings to a specific qualified name. Setting this parameter causes findings to be
	 * returned if they affect a direct sub-block of the passed value.
	 */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

	/** Parameter name that is used to enable export for finding lists. */
	public static final String EXPORT_FORMAT_PARAMETER_NAME = "format";

	/** The maximum number of findings to return. */
	public static final int FINDINGS_LIMIT = 300;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		List<TrackedFinding> filteredFindings = retrieveFilteredSortedFindings(query, uniformPath, historyAccessOption,
				recursive);
		// Paging happens before the pretty-print and qualified-name filters, so those filters can
		// return fewer findings than the requested maximum, or none.
		List<TrackedFinding> selectedFindings = selectFindingsRange(filteredFindings, query);
		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			selectedFindings = prettyPrintAdjustFindings(selectedFindings, uniformPath, historyAccessOption);
		}

		String qualifiedName = query.getStringParameter(QUALIFIED_NAME_PARAMETER);
		if (qualifiedName != null) {
			selectedFindings = filterFindingsByQualifiedName(selectedFindings, qualifiedName);
		}

		// Death commits are updated only for the findings that are actually returned, after all
		// narrowing.
		updateDeathCommits(selectedFindings, historyAccessOption);

		String formatString = query.getStringParameter(EXPORT_FORMAT_PARAMETER_NAME);
		if (formatString != null) {
			// if format is not null, we write an export download and return that instead
			EFindingsExportFormat format = EnumUtils.valueOfIgnoreCase(EFindingsExportFormat.class, formatString);
			// An unknown format name is reported as a bad request rather than silently falling
			// back to JSON or XML.
			if (format == null) {
				throw new BadRequestException("Invalid export format: " + formatString);
			}

			return format.createFindingsExportDownload(selectedFindings,
					BaseUrlOption.getBaseUrl(getGlobalStorageSystem()), getServiceInfo().getProjectName());
		}

		// The counters come from the base class and are passed as they are; they do not describe
		// the page in selectedFindings.
		if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
			return new FindingsWithCount(selectedFindings, numberOfNonBlacklistedFindings, numberOfToleratedFindings,
					numberOfFalsePositives);
		}

		return selectedFindings;
	}

	/** Retrieves the findings from the index, applies the build-in filters and sorts them. */
	protected List<TrackedFinding> retrieveFilteredSortedFindings(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException, ServiceException {
		TrackedFindingsIndex index = openFindingsIndex(historyAccessOption);
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);
		List<TrackedFinding> filteredFindings = retrieveFindings(uniformPath, historyAccessOption, recursive, index,
				filterSettings);

		// Baseline, assessment, regex and task filters run before blacklist filtering; the
		// blacklist rationale filter then runs on the result of applyBlacklistFilter.
		filteredFindings = filterByBaseline(query, filteredFindings);
		filteredFindings = FindingFilterUtils.filterByAssessment(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings,
				openProjectIndex(TaskIndex.class, null), filterSettings);

		filteredFindings = applyBlacklistFilter(query, filteredFindings);
		filteredFindings = FindingFilterUtils.filterByBlacklistRationale(filteredFindings,
				filterSettings.getBlacklistRationaleFilter(), getBlacklist(query));
		// Sorting happens on the complete filtered list, so paging selects the same range of the
		// global order.
		sortFindings(filteredFindings, query);
		return filteredFindings;
	}

	private List<TrackedFinding> retrieveFindings(String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive, TrackedFindingsIndex index, FindingsFilterSettings filterSettings)
			throws StorageException {
		List<TrackedFinding> filteredFindings = new ArrayList<>();
		if (recursive) {
			filteredFindings
					.addAll(FindingFilterUtils.filterByCategoryAndGroups(
							getFindingsRecursive(uniformPath, historyAccessOption), filterSettings));
		} else {
			// The architecture prefix is removed because the index is keyed by plain uniform
			// paths; a missing entry yields null and gives an empty list.
			ArrayList<TrackedFinding> findings = index
					.getValue(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath));
			if (findings != null) {
				filteredFindings.addAll(FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings));
			}
		}
		return filteredFindings;
	}

	/** Filters the list of findings by the given qualified name. */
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

	/**
	 * Returns <code>true</code> if the {@link TrackedFinding} has a qualified name location and that location or one
	 * of its secondary qualified name locations affects a direct sub-block of the given qualified name.
	 */
	private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
		// Findings without a qualified-name primary location are never relevant, even if their
		// secondary locations have qualified names.
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			if (affectsDirectSubBlock(qualifiedName,
					((QualifiedNameLocation) finding.getLocation()).getQualifiedName())) {
				return true;
			}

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
	 * Check whether the finding's qualified location is a direct sub-block of the given qualified name.
	 */
	private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
		// The prefix must end at a path separator, so a qualified name like a/b does not match a
		// finding at a/bc/x; after the prefix is removed, exactly one slash must remain.
		if (findingLocation.startsWith(qualifiedName + "/")) {
			// Every occurrence of the qualified name is removed, not only the leading one, which
			// affects the slash count when the name repeats later in the path.
			findingLocation = findingLocation.replace(qualifiedName, "");
			int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
			return numberOfSubBlocks == 1;
		}
		return false;
	}

	/**
	 * Selects the findings in the requested range (default: 0-300) and inserts them into a new list.
	 */
	private static List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings, HttpQuery query)
			throws BadRequestException {
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		// With start 10 and no max given, end is 310, then capped at the list size; a large max
		// could overflow int and produce a negative end, which gives an empty result.
		int end = start + query.getIntParameter(MAX_RESULTS_PARAMETER, FINDINGS_LIMIT);
		end = Math.min(end, findings.size());

		// The all parameter overrides max but keeps start, so all=true with start=5 returns
		// everything from index 5.
		if (query.getBooleanParameter(ALL_FINDINGS_PARAMETER)) {
			end = findings.size();
		}

		// A start beyond the list size, or a max of zero or below, returns an empty list instead
		// of making subList throw.
		if (start >= end) {
			return new ArrayList<>();
		}

		// A copy is returned so later filtering and location changes do not work on a view of the
		// sorted list.
		return new ArrayList<>(findings.subList(start, end));
	}

	/**
	 * Adjusts the {@link TrackedFinding}s in the list to match pretty printed code.
	 */
	private ArrayList<TrackedFinding> prettyPrintAdjustFindings(List<TrackedFinding> findings, String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(UniformPath.parse(uniformPath), historyAccessOption,
				getProjectStorageSystem());
		ArrayList<TrackedFinding> adjustedFindings = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			// Findings whose location cannot be mapped into the pretty-printed code are dropped,
			// so the result can be shorter than the input.
			if (adjustedLocation != null) {
				// The finding is changed in place, so its location stays adjusted for any other
				// holder of the same object.
				finding.setLocation(adjustedLocation);
				adjustedFindings.add(finding);
			}
		}
		return adjustedFindings;
	}

	/**
	 * Object containing a list of {@link TrackedFinding}s in addition to counters for how many are tolerated and not.
	 */
	@ExportToJavaScript
	public static class FindingsWithCount {

		private static final String FINDINGS_PROPERTY = "findings";
		private static final String NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY = "nonBlacklistedFindingsCount";
		private static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";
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
		public FindingsWithCount(@JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding> findings,
				@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY) int nonBlacklistedFindingsCount,
				@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount,
				@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount) {
			this.findings = findings;
			this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
			this.toleratedFindingsCount = toleratedFindingsCount;
			this.falsePositivesCount = falsePositivesCount;
		}

		/** Returns the findings */
		public List<TrackedFinding> getFindings() {
			return findings;
		}

		/** Returns the count. */
		public int getNonBlacklistedFindingsCount() {
			return nonBlacklistedFindingsCount;
		}

		/** Returns the count. */
		public int getToleratedFindingsCount() {
			return toleratedFindingsCount;
		}

		/** Returns the count. */
		public int getFalsePositivesCount() {
			return falsePositivesCount;
		}
	}
}
