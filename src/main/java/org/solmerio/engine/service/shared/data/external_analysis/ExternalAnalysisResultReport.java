package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class stores report file paths together with their path prefix and report format.
 */
public class ExternalAnalysisResultReport extends ExternalAnalysisResult<List<String>> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	private final List<String> reports; // Paths of the report files

	/**
	 * Never null, because the constructor maps null to an empty string.
	 */
	private final String pathPrefix; // Path prefix for the report files (empty if none was given)

	/**
	 * May be null; unlike the prefix, it is not defaulted.
	 */
	private final String reportFormat; // The report format of all report files (may be null)

	public ExternalAnalysisResultReport(List<String> reports, String pathPrefix, String reportFormat) {
		this.reports = reports;
		this.reportFormat = reportFormat;
		// A null prefix is stored as "" so callers can prepend it without a null check.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	@Override
	public List<String> getData() {
		// Returns the stored list itself, not a copy.
		return reports;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}
}
