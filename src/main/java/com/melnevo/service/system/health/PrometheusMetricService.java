/*
 * Serves an anonymous endpoint that renders all health metrics and numeric system-info entries as
 * Prometheus text lines of name, value and millisecond timestamp. process first gates the request
 * on an environment flag and an optional token taken from the request path. It then appends health
 * metrics from ESystemHealthMetric, followed by system-info metrics from the SystemInfoIndex, into
 * one StringBuilder. Both sections share one timestamp per request and one rounding formatter. The
 * environment variables are read once when the class loads, so changes take effect only in a new
 * process.
 */
package com.melnevo.service.system.health;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Locale;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Prometheus export service. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "prometheus-metrics", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns metrics in prometheus format.")
public class PrometheusMetricService extends SolmeRioServiceBase {

	private static final String ENABLEMENT_VARIABLE = "TS_PROMETHEUS_ENABLED";

	private static final String TOKEN_VARIABLE = "TS_PROMETHEUS_TOKEN";

	// Boolean.valueOf yields true only for the text true in any letter case; an unset variable
	// gives null and therefore false.
	private static final boolean ENABLED = Boolean.valueOf(System.getenv(ENABLEMENT_VARIABLE));

	private static final String TOKEN = System.getenv(TOKEN_VARIABLE);

	// The same text answers both a disabled endpoint and a wrong token.
	private static final String ERROR_MESSAGE = "# Prometheus end-point not enabled or invalid token.\n\n" +
			"# To enable the end-point set environment variable " + ENABLEMENT_VARIABLE + " to \"true\".\n" +
			"# You can configure an optional authentication token in environment variable "
			+ TOKEN_VARIABLE + ".\n" +
			"# If this is given, the metrics are only provided if the correct token is "
			+ "appended to the end-point after a slash.";

	/** Used to round numbers. */
	private static final NumberFormat METRIC_VALUE_FORMAT;

	static {
		// US locale forces a period as the decimal separator and grouping is off, so 1234.567
		// renders as 1234.57 and 3.0 as 3.
		METRIC_VALUE_FORMAT = NumberFormat.getNumberInstance(Locale.US);
		METRIC_VALUE_FORMAT.setMinimumFractionDigits(0);
		METRIC_VALUE_FORMAT.setMaximumFractionDigits(2);
		METRIC_VALUE_FORMAT.setGroupingUsed(false);
	}

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		if (!ENABLED || !authenticated(query)) {
			return new HttpResult(EMimeType.PLAIN, ERROR_MESSAGE);
		}

		StringBuilder resultBuilder = new StringBuilder();

		// Milliseconds here, unlike the seconds used by SystemHealthMetricService.
		long now = System.currentTimeMillis();

		appendHealthMetrics(now, resultBuilder);
		appendSystemInfoMetrics(now, resultBuilder);

		return new HttpResult(EMimeType.PLAIN, resultBuilder.toString());
	}

	/** Formats a value with the shared formatter, which is not thread-safe. */
	private static synchronized String formatValue(double value) {
		// Static synchronized locks on the class, so concurrent requests format one value at a
		// time.
		return METRIC_VALUE_FORMAT.format(value);
	}

	/** Check if request is authenticated by token. */
	private static boolean authenticated(HttpQuery query) {
		// With no token configured, any request passes once the endpoint is enabled.
		if (StringUtils.isEmpty(TOKEN)) {
			return true;
		}

		// The token is the request target with a leading slash removed, so target /abc matches
		// token abc and any further path text fails the match.
		String token = StringUtils.stripPrefix(query.getTarget(), "/");
		return token.equals(TOKEN);
	}

	/** Append health metrics to the results. */
	private void appendHealthMetrics(long now, StringBuilder resultBuilder) throws StorageException {
		resultBuilder.append("# Health metrics\n");
		// Metrics are emitted in enum declaration order; a StorageException from any of them
		// aborts the whole response.
		for (ESystemHealthMetric metric : ESystemHealthMetric.values()) {
			PairList<String, Double> result = metric.reportMetrics(getServiceInfo());

			result.forEach((name, value) -> {
				resultBuilder.append(buildMetricName(metric, name) + " "
						+ formatValue(value) + " " + now + "\n");
			});
		}
	}

	/** Append piece of system info to the result builder. */
	private void appendSystemInfoMetrics(long now, StringBuilder resultBuilder) throws StorageException {
		resultBuilder.append("\n# System info metrics\n");

		SystemInfoIndex systemInfoIndex = openGlobalIndex(SystemInfoIndex.class, null);

		PairList<SystemInfoEntry, SystemInfoFragmentBase> allEntries = new PairList<>();

		for (SystemInfoFragmentBase fragment : systemInfoIndex.getAllValidFragments()) {
			// Only fragments updated at least daily contribute, and from them only entries with a
			// numeric value; each entry keeps its fragment so the process id can be written as a
			// label.
			if (!fragment.isUpdatedAtLeastDaily()) {
				continue;
			}

			for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
				if (entry.getNumericValue().isPresent()) {
					allEntries.add(entry, fragment);
				}
			}
		}

		// Sorting by entry name puts same-named entries from different processes next to each
		// other.
		CollectionUtils.sortByFirst(allEntries, Comparator.comparing(SystemInfoEntry::getName));

		allEntries.forEach((entry, fragment) -> {
			resultBuilder
					.append(buildMetricName(entry) + "{process=\""
							+ fragment.getProcessId() + "\"} " + formatValue(entry
									.getNumericValue().getAsDouble())
							+ " " + now + "\n");
		});
	}

	/** Build valid prometheus metric name. */
	private static String buildMetricName(SystemInfoEntry entry) {
		// Example: Heap Usage (MB) is lowercased, each run of spaces and parentheses becomes one
		// underscore giving heap_usage_mb_, and the trailing underscore is dropped to give
		// heap_usage_mb.
		return entry.getName().toLowerCase().replaceAll("[ ()]+", "_").replaceFirst("_$", "");
	}

	/** Build valid prometheus metric name for health metrics. */
	private static String buildMetricName(ESystemHealthMetric metric, String name) {
		// VERSION reports an empty name and is exported as plain version; otherwise hyphens and
		// periods become underscores, so users with active.last-day gives users_active_last_day.
		if (StringUtils.isEmpty(name)) {
			return metric.getNamePrefix();
		}
		return metric.getNamePrefix() + "_" + name.replaceAll("[-.]", "_");
	}

}
