/*
 * Answers a GET request with the time course of the threshold that best matches a given metric and
 * path within a named threshold configuration. processQuery checks the parameters, loads the
 * configuration and asks MetricThresholdSelectionUtils for the best matching threshold identifier.
 * It then passes that identifier and a timespan, built with the base class helpers, to
 * computeThresholdPath. When no threshold matches, the response is null rather than an error.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for evaluating a {@link MetricThresholdConfiguration} on time.
 * Delivers a {@link EvaluatedMetricThresholdPath}.
 */
@ASolmeRioService(id = "metric-threshold-path-for-metric", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathForMetricService.METRIC_NAME_PARAMETER, description = "The name of the metric."),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathForMetricService.PATH_PARAMETER, description = "Path without the project prefix.")
})
public class MetricThresholdPathForMetricService extends MetricThresholdPathServiceBase {

	/**
	 * Metric name to find a threshold for.
	 */
	public static final String METRIC_NAME_PARAMETER = "metricName";

	/**
	 * Path to find a threshold for
	 */
	public static final String PATH_PARAMETER = "path";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// All three parameters must be present before any value is read. Only the configuration
		// name is additionally checked for being empty; an empty metric name or path goes on to
		// the threshold lookup unchanged.
		query.requireParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(METRIC_NAME_PARAMETER);
		query.requireParameter(PATH_PARAMETER);

		String thresholdConfigurationName = query.getStringParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			throw new BadRequestException(THRESHOLD_CONFIGURATION_NAME_PARAMETER + " must not be empty.");
		}

		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);

		// The load sits outside the try block, so only the lookup and path computation below have
		// MetricThresholdConfigurationException turned into InternalServiceException.
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName, true, getServiceInfo(), historyAccessOption, true);

		try {
			// An empty Optional means no threshold in the loaded configuration matches this metric
			// and path.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, path);

			Date timeTravelDate = getTimeTravelDate(historyAccessOption);

			// A missing match returns null, so a request for an unmatched metric succeeds with an
			// empty body instead of failing.
			if (!thresholdIdentifier.isPresent()) {
				return null;
			} else {
				Date endDateOfTimespan = getEndDateOfTimespan(query, timeTravelDate);

				// Keeps the evaluation date inside the requested range. For example, with a
				// time-travel date at day 100 and an end parameter at day 80, the threshold is
				// evaluated at day 80. Without an end parameter, the end equals the time-travel
				// date and nothing changes.
				if (timeTravelDate.after(endDateOfTimespan)) {
					timeTravelDate = endDateOfTimespan;
				}

				// The start date falls back to the oldest repository log timestamp when no
				// positive start parameter is given.
				return computeThresholdPath(thresholdConfigurationName, thresholdIdentifier.get(),
						getStartDateOfTimespan(query, getServiceInfo()), endDateOfTimespan, timeTravelDate);
			}
		} catch (MetricThresholdConfigurationException e) {
			// Wrapping the checked configuration error reports it as an internal failure, not as a
			// bad request.
			throw new InternalServiceException(e);
		}
	}

	@Override
	public String generateContentHash(HttpQuery query)
			throws StorageException, BadRequestException {
		// The base class digest already includes the threshold configuration index hash. That hash
		// is appended once more here and the whole string is MD5-digested again.
		return Digester.createMD5Digest(super.generateContentHash(query) + MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}
}
