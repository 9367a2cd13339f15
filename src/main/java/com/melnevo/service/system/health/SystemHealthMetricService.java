/*
 * Serves the selected health metrics as plain-text lines of dotted name, rounded value and a
 * timestamp in whole seconds. process checks the view-system-status permission and reads an
 * optional leading name prefix and the metric selection from the query. It then asks each chosen
 * ESystemHealthMetric for its pairs and formats each through buildName and one shared
 * NumberFormat. Unlike the Prometheus service, it requires that permission and joins names with
 * periods, leaving hyphens and periods in them unchanged.
 */
package com.melnevo.service.system.health;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Reports health metric for the complete Melnevo installation. Each line holds the metric name, its value and a
 * timestamp in seconds.
 */
@ASolmeRioService(id = "health-metrics", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns health metrics in plaintext format.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthMetricService.METRIC_PARAMETER_NAME, description = "One or more enabled metrics."
				+ " If none is given, all metrics are activated."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthMetricService.PREFIX_PARAMETER_NAME, description = "A prefix to be prepended to the metrics.") })
public class SystemHealthMetricService extends SolmeRioServiceBase {

	/** Used to round numbers. */
	private static final NumberFormat METRIC_VALUE_FORMAT;

	static {
		// Up to two decimals, a period as separator and no grouping, so 0.456 prints 0.46 and 12.0
		// prints 12.
		METRIC_VALUE_FORMAT = NumberFormat.getNumberInstance(Locale.US);
		METRIC_VALUE_FORMAT.setMinimumFractionDigits(0);
		METRIC_VALUE_FORMAT.setMaximumFractionDigits(2);
		METRIC_VALUE_FORMAT.setGroupingUsed(false);
	}

	/** Name of the parameter specifying the metric prefix. */
	protected static final String PREFIX_PARAMETER_NAME = "prefix";

	/** Name of the parameter that holds the metric names. */
	protected static final String METRIC_PARAMETER_NAME = "metric";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();

		StringBuilder resultBuilder = new StringBuilder();

		// Seconds since the epoch, narrowed to int; every line of one response carries this same
		// value.
		int now = (int) (System.currentTimeMillis() / 1000);
		// Defaults to empty, in which case names start directly with the metric prefix.
		String prefix = query.getStringParameter(PREFIX_PARAMETER_NAME, "");
		List<ESystemHealthMetric> metrics = determineMetrics(query);
		for (ESystemHealthMetric metric : metrics) {
			PairList<String, Double> result = metric.reportMetrics(getServiceInfo());
			result.forEach((name, value) -> {
				String formattedValue;
				// NumberFormat is not thread-safe, so the shared instance is locked while
				// formatting.
				synchronized (METRIC_VALUE_FORMAT) {
					formattedValue = METRIC_VALUE_FORMAT.format(value);
				}
				resultBuilder.append(buildName(prefix, metric.getNamePrefix(), name) + " "
						+ formattedValue + " " + now + "\n");
			});
		}

		return new HttpResult(EMimeType.PLAIN, resultBuilder.toString());
	}

	/**
	 * Concatenates the given parts with periods (unless empty) to create the metric name.
	 */
	private static String buildName(String mainPrefix, String metricPrefix, String metricName) {
		// A period is added only between two non-empty parts: prefix ts, users and active.last-day
		// give ts.users.active.last-day, while VERSION without a prefix yields just version.
		StringBuilder result = new StringBuilder(mainPrefix);
		if (result.length() > 0 && !metricPrefix.isEmpty()) {
			result.append(".");
		}
		result.append(metricPrefix);
		if (result.length() > 0 && !metricName.isEmpty()) {
			result.append(".");
		}
		result.append(metricName);
		return result.toString();
	}

	/**
	 * Returns the list of metrics to perform.
	 *
	 * @throws BadRequestException,
	 *             in case an unknown metric was given.
	 */
	private static List<ESystemHealthMetric> determineMetrics(HttpQuery query) throws BadRequestException {
		String[] metricParameters = query.getParameters().get(METRIC_PARAMETER_NAME);
		// No metric parameter selects every metric in declaration order.
		if (metricParameters == null || metricParameters.length == 0) {
			return Arrays.asList(ESystemHealthMetric.values());
		}

		List<ESystemHealthMetric> metrics = new ArrayList<>();
		for (String parameter : metricParameters) {
			// Matching ignores case, e.g. users selects USERS; an unknown name fails the whole
			// request with BadRequestException before any metric is read.
			ESystemHealthMetric metric = EnumUtils.valueOfIgnoreCase(ESystemHealthMetric.class, parameter);
			if (metric == null) {
				throw new BadRequestException("Unknown metric name: " + parameter);
			}
			metrics.add(metric);
		}
		return metrics;
	}

}
