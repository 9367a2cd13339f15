package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;

import org.solmerio.engine.index.shared.CommitDescriptor;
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

/**
 * Controller that handles service calls for gathering findings deltas for a uniform path and time range.
 *
 * It filters the resulting findings by category, group, assessment and regex. The relevant parameters are "filter",
 * "assessment-filters" and "regex" respectively.
 *
 * When the parameter "numeric-delta-only" is set to true, the result does not contain the actual delta findings.
 *
 * When the parameter "exclude-findings-introduced-before-start" is set to true, findings created before the start
 * date will be excluded.
 */
@ASolmeRioService(id = "finding-delta/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Provides a findings delta (i.e. the list of newly added and deleted findings)"
		+ " for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns the findings delta for the uniform path and time range.")
@ASolmeRioServiceParameterDocs({
		// The filter and assessment-filters parameters exclude matches, while the regex parameter
		// keeps matches. The two kinds of filter work in opposite directions.
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. "
				+ "Notation: <category>/<group>.The group part is optional. If a category or group is given, "
				+ "all matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filters. "
				+ "All matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regexfilter. "
				+ "All matching findings will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = FindingDeltaService.NUMERIC_DELTA_ONLY_PARAMETER, description = ""
				+ "When this is set to true, the result will not contain the actual delta findings "
				+ "and the number will exclude any filtered findings."),
		@ASolmeRioServiceParameterDoc(name = FindingDeltaService.EXCLUDE_FINDINGS_CREATED_BEFORE_START, description = ""
				+ "When this is set to true, findings created before the start date will be excluded.")
})
public class FindingDeltaService extends TimeRangeResourceServiceBase {

	/** The numeric delta only parameter. */
	public static final String NUMERIC_DELTA_ONLY_PARAMETER = "numeric-delta-only";

	/** The exclude findings created before start parameter. */
	protected static final String EXCLUDE_FINDINGS_CREATED_BEFORE_START = "exclude-findings-introduced-before-start";

	// The history access option is not used here. The delta is computed only from the start and
	// end commits.
	@Override
	public Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// Category, group, assessment and regex filters are all read from the query by the
		// settings object.
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);

		// Both flags are optional booleans. When a flag is absent, getBooleanParameter supplies
		// its default.
		boolean excludeFindingsBeforeStart = query.getBooleanParameter(EXCLUDE_FINDINGS_CREATED_BEFORE_START);
		boolean numericDeltaOnly = query.getBooleanParameter(NUMERIC_DELTA_ONLY_PARAMETER);

		return FindingDeltaCalculator.computeDelta(uniformPath, start, end, filterSettings, excludeFindingsBeforeStart,
				numericDeltaOnly, new FindingsCalculationInfo(getServiceInfo()));
	}

}
