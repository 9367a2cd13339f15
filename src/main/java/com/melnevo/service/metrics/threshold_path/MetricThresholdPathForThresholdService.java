/*
 * Answers a GET request with the time course of a threshold named directly by its group and
 * display name within a named configuration. No best-match search takes place: the identifier is
 * built straight from the two parameters. It is passed with the timespan from the base class
 * helpers to computeThresholdPath. Unlike the metric-based service, the evaluation date is not
 * clamped to the end of the requested range.
 */
package com.melnevo.service.metrics.threshold_path;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for evaluating a {@link MetricThresholdConfiguration} on time.
 * Delivers a {@link EvaluatedMetricThresholdPath}.
 */
@ASolmeRioService(id = "metric-threshold-path-for-threshold", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathForThresholdService.THRESHOLD_GROUP_NAME_PARAMETER, description = "Threshold group name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathForThresholdService.THRESHOLD_DISPLAY_NAME_PARAMETER, description = "Threshold display name.", required = true)
})
public class MetricThresholdPathForThresholdService extends MetricThresholdPathServiceBase {

	/**
	 * Name of threshold to find.
	 */
	public final static String THRESHOLD_GROUP_NAME_PARAMETER = "thresholdGroupName";

	/**
	 * Identifier of threshold to find.
	 */
	public final static String THRESHOLD_DISPLAY_NAME_PARAMETER = "thresholdDisplayName";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// The three parameters must be present, but none is checked for being empty here. Empty
		// values reach the MetricThresholdIdentifier as they are.
		query.requireParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		String thresholdConfigurationName = query.getStringParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		String thresholdGroupName = query.getStringParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		String thresholdDisplayName = query.getStringParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		// This date serves as the evaluation date and, when no end parameter is given, also as the
		// end of the range.
		Date timeTravelDate = getTimeTravelDate(historyAccessOption);

		// Arguments are evaluated left to right, so the start date, and with it a possible log
		// index lookup, comes before the end date. If an explicit end lies before the time-travel
		// date, the evaluation date stays after the range end; this service does not move it back.
		return computeThresholdPath(thresholdConfigurationName, new MetricThresholdIdentifier(thresholdGroupName, thresholdDisplayName), getStartDateOfTimespan(query, getServiceInfo()),
				getEndDateOfTimespan(query, timeTravelDate), timeTravelDate);
	}
}
