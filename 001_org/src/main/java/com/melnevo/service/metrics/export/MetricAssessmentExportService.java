/*
 * Serves a CSV download of the metric assessment for a uniform path under a named threshold
 * configuration. processQuery checks the configuration parameter and lets MetricAssessmentService
 * compute the grouped assessments. It wraps the result in a MetricAssessmentCsvConverter and hands
 * that converter's createCsvData method to CsvServiceUtils, which builds an HTTP result named
 * after the configuration.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.utils.CsvServiceUtils;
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
 * Exports a metric assessment.
 */
@ASolmeRioService(id = "export-metric-assessment", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exports the metric assessment based on a threshold configuration as CSV")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV data containing Metric Assessments", description = "Returns a list of metric assessments for the given uniform path")
@ASolmeRioServiceParameterDocs(
		{ @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName", description = "Id of the metric threshold configuration.", required = true),
		  @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "baseline", description = "The timestamp used as baseline for trends. (No trend will be computed if this parameter is not specified.") })
public class MetricAssessmentExportService extends ResourceServiceBase {

	// Returns the CSV result built by CsvServiceUtils. Threshold configuration problems raised
	// while computing the assessment come back as an internal service error.
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {

		// Checked up front, so a request without configurationName fails before any assessment is
		// computed.
		query.requireParameter("configurationName");

		try {
			List<GroupAssessment> assessmentResult = MetricAssessmentService.computeAssessmentResult(query,
					getServiceInfo(), uniformPath, historyAccessOption, getServiceInfo().getLogger(), getUser());

			String thresholdConfigurationName = query.getStringParameter("configurationName");
			// For example, configurationName=default gives the file name MetricsTable-default.
			String csvFileName = "MetricsTable-" + thresholdConfigurationName;
			MetricAssessmentCsvConverter assessmentCsvConverter = new MetricAssessmentCsvConverter(assessmentResult);

			// The method reference acts as the writer callback, so rows are written only when
			// CsvServiceUtils invokes it with a CsvListWriter.
			return CsvServiceUtils.createCsvHttpResult(csvFileName, assessmentCsvConverter::createCsvData);
		} catch (MetricThresholdConfigurationException e) {
			// The original exception is kept as the cause, so the configuration problem stays
			// visible in the error.
			throw new InternalServiceException("CSV computation failed", e);
		}

	}

}
