/*
 * Turns a JSON array of non-code metric entries into import infos. parseReport deserializes the
 * array, wraps each entry's content, count, assessment and time in an ExternalProcessStepInfo
 * keyed by the entry's uniform path, and stores the whole list in result. convertToImportInfos
 * only returns that stored field, so it yields null until parseReport has run, and again after
 * resetState.
 */
package com.melnevo.index.report.generic;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;

/**
 * Parser implementation for import of non-code metrics in the generic format.
 */
public class GenericNonCodeMetricsParser extends ReportParserBase {

	/** Currently parsed content */
	private ExternalAnalysisImportInfos result;

	@Override
	protected void resetState() {
		result = null;
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		NonCodeMetricsEntry[] nonCodeMetricEntries;
		try {
			// Any SolmeRioException raised while deserializing is rethrown wrapped in a
			// ReportParserException, so callers handle a single exception type.
			nonCodeMetricEntries = JsonUtils.deserializeFromJsonWithNullCheck(report, NonCodeMetricsEntry[].class);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}

		List<ExternalAnalysisImportInfo<?>> processStepInfos = new ArrayList<>();
		for (NonCodeMetricsEntry nonCodeMetricData : nonCodeMetricEntries) {
			// The entry's getters supply defaults: empty content, an empty assessment and a time
			// of 0.0 when these are absent, while a missing count passes through as null.
			ExternalProcessStepInfo processStep = new ExternalProcessStepInfo(nonCodeMetricData.getContent(),
					nonCodeMetricData.getCount(), nonCodeMetricData.getAssessment(), nonCodeMetricData.getTime());
			processStepInfos.add(new ExternalAnalysisImportInfoProcessStepInfo(nonCodeMetricData.getUniformPath(),
					processStep));
		}

		// An empty JSON array still yields an infos object, just one with no entries.
		result = new ExternalAnalysisImportInfos(processStepInfos);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}
}
