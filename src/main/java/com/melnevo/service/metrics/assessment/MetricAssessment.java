package com.melnevo.service.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.ETrend;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A {@link MetricAssessment} is the result of the configured assessment logic
 * for a given {@link IMetricValue}. The assessment includes e.g. a rating
 * computed by using the specific thresholds of the metric.
 */
@ExportToJavaScript
public class MetricAssessment {

	/**
	 * The name of the metric as specified in the respective
	 * {@link EvaluatedMetricThreshold}, see {@link #MetricAssessment}.
	 */
	@JsonProperty("name")
	private final String name;

	/**
	 * The name of the metric that can be displayed to the user.
	 * <p>
	 * This name is in most cases equal to the internal name in
	 * {@link #name} except if the
	 * {@link EvaluatedMetricThreshold#getDisplayName()} is set explicitly in
	 * the used {@link MetricThreshold}.
	 */
	@JsonProperty("displayName")
	private final String displayName;

	/** Description of the metric to be provided to the user. */
	@JsonProperty("description")
	private final String description;

	/** the value as object parsed using the database value */
	@JsonProperty("value")
	private final Object value;

	/** the value as string using the parseable string presentation */
	@JsonProperty("stringValue")
	private final String stringValue;

	/**
	 * the string representation that can be directly displayed to the user.
	 */
	@JsonProperty("formattedTextValue")
	private final String formattedTextValue;

	/**
	 * The sub-path of the threshold configured for the metric. Typically the
	 * same as the path of the assessed metric. However, if the path of the
	 * threshold differs from the path containing the metric assessment, this
	 * field can be used to identify the corresponding threshold, see
	 * {@link #MetricAssessment}.
	 */
	@JsonProperty("subPath")
	private final String subPath;

	/**
	 * Type of assessed metric. Influences how the {@link #value} can be
	 * processed.
	 */
	@JsonProperty("valueType")
	private final EMetricValueType valueType;

	/** Assessment rating for the {@link #value}. */
	@JsonProperty("rating")
	private final ETrafficLightColor rating;

	/**
	 * The trend indicates, in which direction the {@link #value} for a
	 * configured baseline point in time has changed compared to the current
	 * {@link #value}.
	 */
	@JsonProperty("trend")
	private final ETrend trend;

	/**
	 * Delta between the {@link #value} for the used baseline and the current
	 * {@link #value}.
	 */
	@JsonProperty("trendDelta")
	private final String trendDelta;

	/**
	 * Properties of the metric as they are provided in the
	 * {@link MetricDirectorySchemaEntry}. They are used to further
	 * differentiate the aggregation of a specific metric.
	 */
	@JsonProperty("properties")
	private final EnumSet<EMetricProperty> properties;

	/** The aggregation method to use for the metric. */
	@JsonProperty("aggregation")
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	/** True if a metric is also available in the associated project. */
	@JsonProperty("availableInProject")
	private final boolean availableInProject;

	/**
	 * The evaluated {@link MetricThreshold} that was used to compute the
	 * rating.
	 */
	@JsonProperty("metricThresholds")
	private final EvaluatedMetricThreshold metricThresholds;

	/**
	 * Create the metric assessment
	 *
	 * @param value
	 *            the computed {@link IMetricValue} instance.
	 * @param rating
	 *            the rating to display.
	 * @param trend
	 *            a trend textual descriptor indicating in which direction the
	 *            computed value developed.
	 * @param trendDelta
	 *            complex description of the trend.
	 * @param metricThreshold
	 *            the applied {@link EvaluatedMetricThreshold} computed only
	 *            depending on the configured thresholds and the settings in the
	 *            group, never <code>null</code>.
	 */
	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrend trend, String trendDelta,
			EvaluatedMetricThreshold metricThreshold) {
		// The schema entry is taken from the value itself, so name, description, type and
		// aggregation always match the assessed value.
		this(value.getSchemaEntry(), value, rating, trend, trendDelta, metricThreshold);
	}

	/**
	 * Create the metric assessment for a specific schema entry.
	 *
	 * @param schemaEntry
	 *            the definition of the metric whose thresholds should be
	 *            displayed
	 * @param value
	 *            the computed {@link IMetricValue} instance.
	 * @param rating
	 *            the rating to display.
	 * @param trend
	 *            a trend textual descriptor indicating in which direction the
	 *            computed value developed.
	 * @param trendDelta
	 *            complex description of the trend.
	 * @param metricThreshold
	 *            the applied {@link EvaluatedMetricThreshold} computed only
	 *            depending on the configured thresholds and the settings in the
	 *            group
	 */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrend trend, String trendDelta, EvaluatedMetricThreshold metricThreshold) {
		this(schemaEntry, value, rating, trend, trendDelta, metricThreshold, true);
	}

	/**
	 * Create the metric assessment for a specific schema entry, see
	 * {@link #MetricAssessment(MetricDirectorySchemaEntry, IMetricValue, ETrafficLightColor, ETrend, String, EvaluatedMetricThreshold)};
	 * availableInProject tells whether the project holds a value of the metric at the path.
	 */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrend trend, String trendDelta, EvaluatedMetricThreshold metricThreshold, boolean availableInProject) {
		// "null" is passed as the text to use when the value is absent, so stringValue and
		// formattedTextValue are never null on this path.
		this(schemaEntry.getName(), schemaEntry.getDescription(), schemaEntry.getValueType(),
				schemaEntry.getAggregation(), schemaEntry.getProperties(), Optional.ofNullable(value.getOrNull()), value.toParseableString("null"),
				value.toDisplayText("null"), trend, rating, trendDelta, availableInProject, metricThreshold);
	}

	/**
	 * Create the metric assessment directly with the given data, see
	 * {@link #MetricAssessment(MetricDirectorySchemaEntry, IMetricValue, ETrafficLightColor, ETrend, String, EvaluatedMetricThreshold)}.
	 */
	public MetricAssessment(String metricName, String description, EMetricValueType valueType,
			MetricDirectorySchemaEntry.EAggregation aggregation, EnumSet<EMetricProperty> properties, Optional<?> value,
			String stringValue, String formattedTextValue, ETrend trend, ETrafficLightColor rating, String trendDelta,
			boolean availableInProject, EvaluatedMetricThreshold metricThreshold) {

		this.name = metricName;
		// An explicitly set display name of the threshold wins even over a differing metric name;
		// otherwise metricName is used.
		this.displayName = getMetricDisplayName(metricName, metricThreshold);
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		this.properties = properties;

		// An empty Optional becomes a null value, which is what JSON receives for unavailable
		// metrics.
		this.value = value.orElse(null);
		this.stringValue = stringValue;
		this.formattedTextValue = formattedTextValue;
		this.trend = trend;
		this.rating = rating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;

		// metricThreshold must not be null here, otherwise this line throws NullPointerException,
		// although getMetricDisplayName accepts null.
		this.subPath = metricThreshold.getSubPath();
	}

	/**
	 * Determines the name the metric shall be displayed with. If the
	 * {@link EvaluatedMetricThreshold#getDisplayName()} is set explicitly in
	 * the used {@link MetricThreshold}, then this name is returned.
	 * Alternatively, the metric name as determined internally (<pre>metricName</pre>)
	 * is returned.
	 */
	private static String getMetricDisplayName(String metricName, MetricThresholdBase metricThreshold) {
		// A missing threshold or a threshold without a display name falls back to the metric name.
		if (metricThreshold == null || metricThreshold.getDisplayName() == null) {
			return metricName;
		}
		return metricThreshold.getDisplayName();
	}

	/** @see #rating */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** @see #valueType */
	public EMetricValueType getType() {
		return valueType;
	}

	/** @see #value */
	public Object getValue() {
		return value;
	}

	/** @see #formattedTextValue */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/** @see #stringValue */
	public String getStringValue() {
		return stringValue;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #name */
	public String getMetricName() {
		// Same as getName(); both return the internal name, not the display name.
		return getName();
	}

	/** @see #displayName */
	public String getDisplayName() {
		return displayName;
	}

	/** @see #aggregation */
	public MetricDirectorySchemaEntry.EAggregation getAggregation() {
		return aggregation;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #properties */
	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	/** @see #trendDelta */
	public String getTrendDelta() {
		return trendDelta;
	}

	/** @see #availableInProject */
	public boolean isAvailableInProject() {
		return availableInProject;
	}

	/**
	 * Returns the {@link #valueType}
	 */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** @see #trend */
	public ETrend getTrend() {
		return trend;
	}

	/**
	 * @see #metricThresholds
	 */
	public EvaluatedMetricThreshold getMetricThreshold() {
		return metricThresholds;
	}

	/** @see #subPath */
	public String getSubPath() {
		return subPath;
	}
}
