package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The yellow/red thresholds for metric for which a certain aggregation has been selected.
 */
@ExportToJavaScript
public abstract class MetricThresholdBase extends NamedConfigurableObjectBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The separator used in uniform paths. */
	private static final String PATH_SEPARATOR = "/";

	/** Custom name for the metric threshold displayed in the web UI */
	@JsonProperty("customName")
	@Nullable
	private String customName;

	/** Threshold for yellow findings. */
	@JsonProperty("thresholdYellow")
	@Nullable
	private Double thresholdYellow;

	/** Threshold for red findings. */
	@JsonProperty("thresholdRed")
	@Nullable
	private Double thresholdRed;

	/** The path in the metric schema */
	@JsonProperty("subPath")
	@Nullable
	private String subPath;

	/** The source of the metric schema used for this metric */
	@JsonProperty("metricSchemaSource")
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/** Specification how to assess the metric, see {@link EAssessmentSpecification} */
	@JsonProperty("assessmentSpecification")
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** Options that change the threshold evaluation behavior of this threshold. */
	@JsonProperty("evaluationOptions")
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet
			.noneOf(EThresholdEvaluationOption.class);

	/** Constructor */
	public MetricThresholdBase(String metricName) {
		super(metricName);
	}

	/**
	 * Constructor
	 *
	 * @param computedThresholdYellow definition for the yellow aggregation level after evaluation. Will be
	 * stored as the {@link #thresholdYellow} property value
	 * @param computedThresholdRed definition for the red aggregation level after evaluation. Will
	 * be stored as the {@link #thresholdRed} property value (see {@link EvaluatedMetricThreshold} for
	 * details)
	 */
	protected MetricThresholdBase(MetricThresholdBase threshold, Double computedThresholdYellow,
			Double computedThresholdRed) {
		// The source's own thresholds are not copied. The computed values replace them, and either
		// may be null.
		this(threshold.getMetricName());

		customName = threshold.getCustomName();
		subPath = threshold.getSubPath();
		metricSchemaSource = threshold.getMetricSchemaSource();
		assessmentSpecification = threshold.getAssessmentSpecification();
		// Goes through the getter, so a source set that contains null contributes no options; the
		// options are copied into this set, not shared.
		evaluationOptions.addAll(threshold.getEvaluationOptions());

		this.thresholdYellow = computedThresholdYellow;
		this.thresholdRed = computedThresholdRed;
	}

	/** @see #thresholdYellow */
	public void setThresholdYellow(Double thresholdYellow) {
		this.thresholdYellow = thresholdYellow;
	}

	/** @see #thresholdRed */
	public void setThresholdRed(Double thresholdRed) {
		this.thresholdRed = thresholdRed;
	}

	/**
	 * Returns true if any of its thresholds is set.
	 */
	public boolean isAnyThresholdSet() {
		return thresholdYellow != null || thresholdRed != null;
	}

	/** Returns the path in the metric schema */
	public String getSubPath() {
		return subPath;
	}

	/**
	 * Sets the sub path within the metric schema to which this threshold applies. If the sub path is
	 * <code>null</code>, it applies globally and thresholds to every node.
	 */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/** Returns true if a sub path is used in this threshold. */
	public boolean isSubPathUsed() {
		// Null and empty both count as unused, matching determineFromSubPath, which maps either to
		// CODE_METRICS.
		return !StringUtils.isEmpty(subPath);
	}

	/**
	 * Returns the metric name for this metric assessment. The name is used to identify the metric
	 * in the metric schema.
	 *
	 * @see #getName()
	 * @see #getDisplayName()
	 */
	public String getMetricName() {
		// getName is deprecated only to steer callers here; both return the same stored name.
		return super.getName();
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public String getName() {
		return super.getName();
	}

	/** Returns the custom display name for this threshold */
	public String getCustomName() {
		return customName;
	}

	/** Sets the custom display name for this threshold */
	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/**
	 * Returns the display name the identifies this metric assessment. The display name is used to
	 * show this resolved value. If a custom name is set then the custom name is used, otherwise the
	 * actual metric name is returned.
	 */
	public String getDisplayName() {
		// An empty custom name counts as unset, so the metric name is shown instead.
		if (!StringUtils.isEmpty(getCustomName())) {
			return getCustomName();
		}
		return getMetricName();
	}

	/** Returns the yellow threshold */
	public Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Returns the red threshold */
	public Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns true if a yellow threshold is set */
	public boolean isYellowThresholdSet() {
		return thresholdYellow != null;
	}

	/** Returns true if a red threshold is set */
	public boolean isRedThresholdSet() {
		return thresholdRed != null;
	}

	/** Sets the metric schema source that should be used for this metric. */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** Returns the metric schema source. */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** Returns the assessment specification. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Set the {@link #assessmentSpecification} */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** Returns the {@link EThresholdEvaluationOption}s. */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		// A set containing null is treated as having no options at all. Otherwise the live set is
		// returned, so changes through it affect this threshold.
		if (evaluationOptions.contains(null)) {
			return EnumSet.noneOf(EThresholdEvaluationOption.class);
		}

		return evaluationOptions;
	}

	/** Sets a single {@link EThresholdEvaluationOption}. */
	public void setEvaluationOption(EThresholdEvaluationOption evaluationOption) {
		// Options only accumulate; none of the setters here removes one.
		evaluationOptions.add(evaluationOption);
	}

	/** Adds the given {@link EThresholdEvaluationOption}s. */
	public void setEvaluationOptions(Collection<EThresholdEvaluationOption> evaluationOptions) {
		// Adds to the current options rather than replacing them.
		this.evaluationOptions.addAll(evaluationOptions);
	}

	/**
	 * Throws a {@link MetricThresholdConfigurationException} if the configuration is invalid and should not be
	 * used anymore.
	 */
	public void validate() throws MetricThresholdConfigurationException {
		// Rejected here, because isLowIsBad cannot be called on a null specification.
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("Assessment specification is not set");
		}

		// Example: ISSUE_METRICS with an empty sub path fails, while CODE_METRICS passes with any
		// sub path, including null.
		if (!metricSchemaSource.isSubPathValid(subPath)) {
			throw new MetricThresholdConfigurationException("Invalid sub path for threshold with metric from source "
					+ metricSchemaSource + ". Sub path is: " + subPath);
		}
	}

	/**
	 * Adjust and normalize certain values of the threshold, so that input settings are adjusted to the
	 * storage model.
	 */
	public void adjustValues() {
		// Repeated calls change nothing, because a path that already uses forward slashes is left
		// as it is.
		ensureCorrectSubPath();
	}

	/** Uniform paths always contain a forward slash as path separator irrespective of the OS. */
	private void ensureCorrectSubPath() {
		if (isSubPathUsed()) {
			// Example: "src\\main\\A.java" becomes "src/main/A.java".
			subPath = subPath.replace("\\", PATH_SEPARATOR);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Thresholds and the sub path are not part of this text.
		return "MetricThresholdBase [displayName=" + getDisplayName() + ", metricName=" + getMetricName()
				+ ", customName=" + customName + "]";
	}
}
