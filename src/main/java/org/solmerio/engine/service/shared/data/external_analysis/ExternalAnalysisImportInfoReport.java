package org.solmerio.engine.service.shared.data.external_analysis;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reports as given in file content. This is not limited to a single report, but can contain all reports provided in
 * one external analysis upload.
 */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<List<String>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/** List of all provided reports. */
	private final List<String> reports = new ArrayList<>();

	/** The prefix to be used to compute uniform paths from the report paths provided in the reports. */
	private final String pathPrefix;

	/** The report format (e.g. jacoco, golang or any custom configured format). */
	private final String reportFormat;

	/** {@link Builder} is used to create this class. */
	private ExternalAnalysisImportInfoReport(String pathPrefix, String reportFormat) {
		// The path given here is overwritten in Builder.build with the raw-report prefix plus the
		// hex MD5 of all reports.
		super("dummy");
		this.reportFormat = reportFormat;
		// A null prefix becomes the empty string, so getPathPrefix never returns null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getData() {
		// Returns the internal list, not a read-only view.
		return reports;
	}

	/** Returns the prefix that should be added before all paths given in the reports. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns the report format. */
	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResultReport createAnalysisResult() {
		throw new UnsupportedOperationException("This method should never be called. Raw reports need to be" +
				" parsed into regular reports instead.");
	}

	/** Helper method to determine whether the given uniform path is an uniform path to raw reports. */
	public static boolean isRawReportPath(String uniformPath) {
		// True for paths that Builder.build produces; uniformPath must not be null.
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	/** Builder that derives the uniform path of the product from the MD5 hash of all added reports. */
	public static class Builder {

		/** Used for creating unique identifier for this class. */
		private final MessageDigest md5 = Digester.getMD5();

		/** The product under construction */
		private final ExternalAnalysisImportInfoReport product;

		public Builder(String pathPrefix, String reportFormat) {
			this.product = new ExternalAnalysisImportInfoReport(pathPrefix, reportFormat);
		}

		/** Adds the given report to this builder. */
		public Builder addReport(String report) {
			product.reports.add(report);
			int chunkSize = 1000;
			// Hashes in slices of at most 1000 characters, e.g. a 2500-character report as 1000,
			// 1000 and 500. An empty report adds nothing to the digest but is still stored. The
			// same reports added in a different order give a different path.
			for (int i = 0; i < report.length(); i += chunkSize) {
				md5.update(StringUtils.stringToBytes(report.substring(i, Math.min(report.length(), i + chunkSize))));
			}
			return this;
		}

		/** Constructs the final product. */
		public ExternalAnalysisImportInfoReport build() {
			// digest() also resets md5, so build is called once, after all reports have been
			// added.
			product.setUniformPath(RAW_REPORTS_PATH_PREFIX + StringUtils.encodeAsHex(md5.digest()));
			return product;
		}
	}

}
