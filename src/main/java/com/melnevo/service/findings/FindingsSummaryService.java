/*
 * Builds a summary of the tracked findings under a uniform path by narrowing them through a chain
 * of filters and passing what remains to FindingsSummaryCalculator. Each filter receives the
 * previous step's output: first the query-based baseline and blacklist filters from the base
 * class, then assessment, regex and task filters driven by FindingsFilterSettings read from the
 * same query.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.task.TaskIndex;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Creates a summary of the tracked findings in the given selection.
 */
@ASolmeRioService(id = "findings-summary", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of finding summaries for a resource sub-tree.") // @formatter:off
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<FindingsSummaryCategoryInfo>", description = "Returns the finding summaries for the element provided after the slash.")
@ASolmeRioServiceParameterDoc(name = FindingsSummaryService.REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME, description = "Whether finding categories without findings will be included.")
// @formatter:on
public class FindingsSummaryService extends FilteredFindingsServiceBase {

	/** Name of the parameter for enabling empty finding categories */
	public static final String REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME = "reportCategoriesWithoutFindings";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
								  boolean recursive) throws StorageException, ServiceException {

		// Findings are gathered with getFindingsRecursive for the given history option, whatever
		// the recursive argument holds.
		List<TrackedFinding> findings = getFindingsRecursive(uniformPath, historyAccessOption);
		findings = filterByBaseline(query, findings);
		findings = applyBlacklistFilter(query, findings);

		// Filter settings are parsed once from the query and shared by the three
		// FindingFilterUtils steps that follow.
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);
		List<TrackedFinding> filteredFindings = FindingFilterUtils.filterByAssessment(findings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings);
		// The task filter reads TaskIndex opened with a null history option, while the findings
		// come from the query's history option.
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings, openProjectIndex(TaskIndex.class, null), filterSettings);

		// This flag decides whether categories left without findings after all filtering still
		// appear in the summary.
		boolean reportCategoriesWithoutFindings = query
				.getBooleanParameter(REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME);
		return FindingsSummaryCalculator.createFindingsSummary(filteredFindings, reportCategoriesWithoutFindings,
				getServiceInfo());
	}
}
