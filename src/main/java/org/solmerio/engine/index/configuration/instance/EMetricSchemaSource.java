package org.solmerio.engine.index.configuration.instance;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Source that provides the metric schema that is used for a specific metric threshold.
 */
@ExportToJavaScript
public enum EMetricSchemaSource {

	/** Code metrics */
	CODE_METRICS(""),

	/** Non-code metrics */
	NON_CODE_METRICS(ExternalProcessConstants.PROCESS_PATH_NAME),

	/** Test execution metrics */
	TEST_EXECUTION_METRICS(UniformPath.EType.TEST_EXECUTION.getPrefix()),

	/** Issue metrics */
	ISSUE_METRICS(IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX);

	/** Path prefix */
	private final String pathPrefix;

	/** Constructor */
	EMetricSchemaSource(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	/**
	 * Returns the path prefix of the schema source.
	 */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Returns true if the sub path is valid for this schema source, i.e. the sub path matches the
	 * path prefix of this source. Hence, also empty sub paths are valid for CODE_METRICS.
	 */
	public boolean isSubPathValid(String subPath) {
		if (pathPrefix.isEmpty()) {
			// always valid for code metrics
			return true;
		}

		// For the other sources, a null or empty sub path never matches; this check also keeps
		// startsWith from being called on null.
		if (StringUtils.isEmpty(subPath)) {
			return false;
		}

		return subPath.startsWith(pathPrefix);
	}

	/*
	 * Determines the metric schema source from an (optional) sub path. Returns CODE_METRICS if the
	 * sub path is empty.
	 */
	public static EMetricSchemaSource determineFromSubPath(String subPath) {
		if (StringUtils.isEmpty(subPath)) {
			return CODE_METRICS;
		}

		// The first matching prefix wins, so the order of these checks decides between overlapping
		// prefixes. CODE_METRICS is handled separately, because its empty prefix would match
		// everything.
		if (subPath.startsWith(NON_CODE_METRICS.getPathPrefix())) {
			return NON_CODE_METRICS;
		}
		if (subPath.startsWith(ISSUE_METRICS.getPathPrefix())) {
			return ISSUE_METRICS;
		}
		if (subPath.startsWith(TEST_EXECUTION_METRICS.getPathPrefix())) {
			return TEST_EXECUTION_METRICS;
		}

		// default as fallback
		return CODE_METRICS;
	}
}
