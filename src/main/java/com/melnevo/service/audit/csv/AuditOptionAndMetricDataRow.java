package com.melnevo.service.audit.csv;

import java.util.Comparator;

/**
 * One row of the audit data CSV export: an option of an analysis group (with
 * its quality indicator) together with the option's value and the measured
 * metric value. The getters are read as bean properties by the CSV writer.
 * Rows sort by quality indicator, then option name.
 */
public class AuditOptionAndMetricDataRow implements Comparable<AuditOptionAndMetricDataRow> {

	/** Orders rows by quality indicator, then option name, then analysis group. */
	private static final Comparator<AuditOptionAndMetricDataRow> ORDER = Comparator
			.comparing(AuditOptionAndMetricDataRow::getQualityIndicator)
			.thenComparing(AuditOptionAndMetricDataRow::getOptionName)
			.thenComparing(AuditOptionAndMetricDataRow::getAnalysisGroup);

	/** The name of the quality indicator. */
	private final String qualityIndicator;

	/** The name of the analysis group. */
	private final String analysisGroup;

	/** The name of the option (or metric). */
	private final String optionName;

	/** The value of the option; may be <code>null</code>. */
	private final String optionValue;

	/** The metric value; may be <code>null</code>. */
	private final Object metricValue;

	/** Constructor. */
	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			String optionValue, Object metricValue) {
		this.qualityIndicator = qualityIndicator;
		this.analysisGroup = analysisGroup;
		this.optionName = optionName;
		this.optionValue = optionValue;
		this.metricValue = metricValue;
	}

	/** Returns the name of the quality indicator. */
	public String getQualityIndicator() {
		return qualityIndicator;
	}

	/** Returns the name of the analysis group. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the name of the option. */
	public String getOptionName() {
		return optionName;
	}

	/** Returns the value of the option (may be <code>null</code>). */
	public String getOptionValue() {
		return optionValue;
	}

	/** Returns the metric value (may be <code>null</code>). */
	public Object getMetricValue() {
		return metricValue;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(AuditOptionAndMetricDataRow other) {
		return ORDER.compare(this, other);
	}
}
