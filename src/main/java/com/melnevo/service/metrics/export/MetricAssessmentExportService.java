/*
 * Serves a project-scoped GET that computes metric assessments for a path under a named threshold
 * configuration and returns them as CSV. MetricAssessmentService produces the grouped assessments,
 * and MetricAssessmentCsvConverter turns them into rows. CsvServiceUtils wraps the converter's
 * writer callback in the HTTP result, with a file name built from the configuration name.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.metrics.assessment.GroupAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentService;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Generates a CSV file based on the requested metric threshold configuration.
 */
@ASolmeRioService(id = "export-metric-assessment", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exports the metric assessment based on a threshold configuration as CSV")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV data containing Metric Assessments", description = "Returns a list of metric assessments for the given uniform path")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "configurationName", description = "Id of the metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "baseline", description = "The timestamp used as baseline for trends. (No trend will be computed if this parameter is not specified.") })
public class MetricAssessmentExportService extends ResourceServiceBase {

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		// Checks that configurationName is present before any assessment is computed.
		query.requireParameter("configurationName");
		try {
			List<GroupAssessment> assessmentResult = MetricAssessmentService.computeAssessmentResult(query,
					getServiceInfo(), uniformPath, historyAccessOption, getServiceInfo().getLogger(), getUser());
			String thresholdConfigurationName = query.getStringParameter("configurationName");
			// For example, the configuration "default" gives the name "MetricsTable-default".
			String csvFileName = "MetricsTable" + "-" + thresholdConfigurationName;
			MetricAssessmentCsvConverter assessmentCsvConverter = new MetricAssessmentCsvConverter(assessmentResult);
			// The converter's method reference is passed as the callback that fills the CSV
			// writer, so rows are written only when CsvServiceUtils invokes it.
			return CsvServiceUtils.createCsvHttpResult(csvFileName, assessmentCsvConverter::createCsvData);
		} catch (MetricThresholdConfigurationException e) {
			// A threshold configuration failure is reported as an internal service error that
			// keeps the original exception as its cause.
			throw new InternalServiceException("CSV computation failed", e);
		}
	}
}
