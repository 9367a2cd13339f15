/*
 * Serves the delta of findings added, removed or found in changed code between two commits for one
 * uniform path. processQuery first computes the unfiltered delta through FindingDeltaCalculator
 * and then picks one of two paths. Without a "blacklisted" parameter only the category, assessment
 * and regex filter is applied. With it, applyBlacklistFilter first drops or keeps blacklisted
 * findings, rebuilds the delta, and then applies that same filter. Both paths end with the same
 * optional reduction to counts only.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Lists location findings (i.e. findings of static analyses) added and/or
 * removed over a selected time-region.
 */
@ASolmeRioService(id = "finding-delta/", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Provides a findings delta (i.e. the list of newly added and deleted findings) for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns the findings delta for the uniform path and time range.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. Notation: <category>/<group>.The group part is optional. If a category or group is given, all matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filters. All matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regexfilter. All matching findings will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = FindingDeltaService.NUMERIC_DELTA_ONLY_PARAMETER, description = "When this is set to true, the result will not contain the actual delta findings and the "
				+ "number will exclude any filtered findings."),
		@ASolmeRioServiceParameterDoc(name = FindingDeltaService.EXCLUDE_FINDINGS_CREATED_BEFORE_START, description = "When this is set to true, findings created before the start date will be excluded."),
		@ASolmeRioServiceParameterDoc(name = "blacklisted", description = "The blacklist filtering option. Type: "
				+ "EBlacklistingOption.") })
public class FindingDeltaService extends TimeRangeResourceServiceBase {

	/** Query parameter for setting the numeric only delta response */
	public static final String NUMERIC_DELTA_ONLY_PARAMETER = "numeric-delta-only";

	// The string value, not the constant's name, is the query parameter clients send, and it says
	// "introduced" where the name says "created".
	protected static final String EXCLUDE_FINDINGS_CREATED_BEFORE_START = "exclude-findings-introduced-before-start";

	@Override
	public Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyOption) throws StorageException, ServiceException {

		// Built once from the query and passed to whichever branch runs below, so both branches
		// filter by the same category, assessment and regex settings.
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);
		boolean excludeFindingsBeforeStart = query.getBooleanParameter(EXCLUDE_FINDINGS_CREATED_BEFORE_START);
		boolean numericDeltaOnly = query.getBooleanParameter(NUMERIC_DELTA_ONLY_PARAMETER);

		// One calculation info is shared by the delta computation, the filter and the summary
		// calculation, so all of them work from the same service context.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(getServiceInfo());

		// The numeric-only flag is passed into the unfiltered computation as well as being used at
		// the end to reduce the result.
		FindingDelta findingDelta = FindingDeltaCalculator.computeUnfilteredDelta(uniformPath, start, end,
				excludeFindingsBeforeStart, calculationInfo, numericDeltaOnly);

		// The blacklist branch is chosen whenever the parameter is present, whatever its value;
		// when it is absent no blacklist is loaded at all.
		if (query.getStringParameter("blacklisted") != null) {
			return applyBlacklistFilter(findingDelta, query, calculationInfo, filterSettings, numericDeltaOnly);
		} else {
			FindingDelta filteredFindings = FindingDeltaCalculator.applyFilter(findingDelta, filterSettings,
					calculationInfo);
			if (numericDeltaOnly) {
				return FindingDeltaCalculator.getNumericDeltaOnly(filteredFindings);
			}
			return filteredFindings;
		}
	}

	// Runs the same blacklist filter over each of the three finding lists separately, builds a new
	// delta whose counts are the sizes of the reduced lists, and only then applies the category
	// and regex filter. The filter therefore sees a delta with blacklisted findings already
	// handled.
	private FindingDelta applyBlacklistFilter(FindingDelta findingDelta, HttpQuery query,
			FindingsCalculationInfo calculationInfo, FindingsFilterSettings filterSettings, boolean numericDeltaOnly)
			throws ServiceException, StorageException {
		// Matching ignores case, so "Excluded" and "EXCLUDED" select the same option.
		EBlacklistingOption blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
				query.getStringParameter("blacklisted", "excluded"));
		// The blacklist is read from project storage with a history option taken from the query,
		// not from the history option passed to processQuery.
		PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(), determineHistoryOption(query));
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(blacklistingOption,
				blackListedEntries);
		List<TrackedFinding> addedFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getAddedFindings());
		List<TrackedFinding> changedCodeFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getFindingsInChangedCode());
		List<TrackedFinding> removedFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getRemovedFindings());

		// The three reduced lists are merged only to compute a summary across all of them, in the
		// order removed, changed code, added.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(removedFindings);
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings);
		// Stays null in numeric-only mode, so the rebuilt delta then carries no summary.
		List<FindingsSummaryCategoryInfo> findingSummary = null;

		if (!numericDeltaOnly) {
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo);
		}
		// Counts come from the reduced lists. For example, 5 added findings of which 2 are
		// blacklisted and excluded give an added count of 3.
		FindingDelta findingDeltaFiltered = new FindingDelta(addedFindings, changedCodeFindings, removedFindings,
				addedFindings.size(), changedCodeFindings.size(), removedFindings.size(), findingSummary);

		FindingDelta filteredFindings = FindingDeltaCalculator.applyFilter(findingDeltaFiltered, filterSettings,
				calculationInfo);

		// Same count-only reduction as the branch without a blacklist, so the response shape does
		// not depend on the blacklist parameter.
		if (numericDeltaOnly) {
			return FindingDeltaCalculator.getNumericDeltaOnly(filteredFindings);
		}
		return filteredFindings;
	}

}
