/*
 * Immutable, JSON-serialisable snapshot of one metric's value and how it was judged: name and
 * schema data, the raw value with its parseable and display texts, rating, trend, trend delta and
 * the evaluated threshold. The two convenience constructors unpack a metric value and its schema
 * entry, then hand everything to the @JsonCreator constructor, which Jackson also uses when
 * reading. Because of that single path, displayName and subPath are always derived the same way
 * from the threshold rather than stored independently. equals and hashCode cover every field and
 * treat a missing aggregation as NONE.
 */
package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class MetricAssessment implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by field annotations and creator parameters so written and read JSON keys match;
	 * displayName and subPath have no constant because the creator derives them.
	 */
	private static final String METRIC_NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String VALUE_TYPE_PROPERTY = "valueType";
	private static final String AGGREGATION_PROPERTY = "aggregation";
	private static final String PROPERTIES_PROPERTY = "properties";
	private static final String STRING_VALUE_PROPERTY = "stringValue";
	private static final String FORMATTED_TEXT_VALUE_PROPERTY = "formattedTextValue";
	private static final String VALUE_PROPERTY = "value";
	private static final String RATING_PROPERTY = "rating";
	private static final String TREND_PROPERTY = "trend";
	private static final String TREND_DELTA_PROPERTY = "trendDelta";
	private static final String AVAILABLE_IN_PROJECT_PROPERTY = "availableInProject";
	private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String name;

	/**
	 * Written to JSON but not accepted by the creator; recomputed from name and threshold on every
	 * construction.
	 */
	@JsonProperty("displayName")
	private final String displayName;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/**
	 * Raw value as returned by getOrNull, so it may be null; the export annotation lists the
	 * shapes it can take for TypeScript.
	 */
	@JsonProperty(VALUE_PROPERTY)
	@ExportAsType("number | Assessment | CounterSet")
	private final @Nullable Object value;

	/**
	 * Filled from toParseableString with the fallback text "null" when built from an IMetricValue.
	 */
	@JsonProperty(STRING_VALUE_PROPERTY)
	private final String stringValue;

	/**
	 * Filled from toDisplayText with the same "null" fallback.
	 */
	@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY)
	private final @Nullable String formattedTextValue;

	/**
	 * Null whenever no threshold is given.
	 */
	@JsonProperty("subPath")
	private final @Nullable String subPath;

	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	@JsonProperty(RATING_PROPERTY)
	private final @Nullable ETrafficLightColor rating;

	@JsonProperty(TREND_PROPERTY)
	private final @Nullable ETrend trend;

	@JsonProperty(TREND_DELTA_PROPERTY)
	private final @Nullable TrendDelta trendDelta;

	@JsonProperty(PROPERTIES_PROPERTY)
	private final @Nullable EnumSet<EMetricProperty> properties;

	/**
	 * May be null, for example from JSON lacking the key; getAggregation maps that to NONE.
	 */
	@JsonProperty(AGGREGATION_PROPERTY)
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	/**
	 * The value-based constructor always sets this to true; only the schema-entry constructor lets
	 * callers choose.
	 */
	@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY)
	private final boolean availableInProject;

	/**
	 * Serialised as "metricThresholds" although it holds one evaluated threshold; may be null,
	 * which makes displayName fall back to the name and subPath null.
	 */
	@JsonProperty(METRIC_THRESHOLDS_PROPERTY)
	private final EvaluatedMetricThreshold metricThresholds;

	/** Constructor that takes an evaluated threshold. */
	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrend trend, TrendDelta trendDelta,
							EvaluatedMetricThreshold metricThreshold) {
		// Takes the schema entry from the value itself.
		this(value.getSchemaEntry(), value, rating, trend, trendDelta, metricThreshold, true);
	}

	/** Constructor that takes an evaluated threshold. Used internally. */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
							ETrend trend, TrendDelta trendDelta, EvaluatedMetricThreshold metricThreshold,
							boolean availableInProject) {
		// Note the creator's parameter order puts trend before rating, the reverse of this
		// constructor's own order, and the threshold last.
		this(schemaEntry.getName(), schemaEntry.getDescription(), schemaEntry.getValueType(),
				schemaEntry.getAggregation(),
				schemaEntry.getProperties(), value.getOrNull(), value.toParseableString("null"),
				value.toDisplayText("null"),
				trend, rating, trendDelta, availableInProject, metricThreshold);
	}

	/**
	 * Jackson passes absent properties as null, and availableInProject as false; displayName and
	 * subPath are computed here instead of being read.
	 */
	@JsonCreator
	public MetricAssessment(@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
							@JsonProperty(DESCRIPTION_PROPERTY) String description,
							@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
							@JsonProperty(AGGREGATION_PROPERTY) MetricDirectorySchemaEntry.EAggregation aggregation,
							@JsonProperty(PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties,
							@JsonProperty(VALUE_PROPERTY) Object value,
							@JsonProperty(STRING_VALUE_PROPERTY) String stringValue,
							@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY) String formattedTextValue,
							@JsonProperty(TREND_PROPERTY) ETrend trend,
							@JsonProperty(RATING_PROPERTY) ETrafficLightColor rating,
							@JsonProperty(TREND_DELTA_PROPERTY) TrendDelta trendDelta,
							@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY) boolean availableInProject,
							@JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {
		this.name = metricName;
		// Example: with no threshold, a metric named "LOC" gets displayName "LOC"; with a
		// threshold, the threshold's display name is used instead.
		this.displayName = getMetricDisplayName(metricName, metricThreshold);
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		this.properties = properties;
		this.value = value;
		this.stringValue = stringValue;
		this.formattedTextValue = formattedTextValue;
		this.trend = trend;
		this.rating = rating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		this.subPath = metricThreshold == null ? null : metricThreshold.getSubPath();
	}

	/**
	 * Takes the base threshold type, so any threshold subclass supplies its display name.
	 */
	private static String getMetricDisplayName(String metricName, MetricThresholdBase metricThreshold) {
		if (metricThreshold == null) {
			return metricName;
		}
		return metricThreshold.getDisplayName();
	}

	/** Get the rating of this metric value */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Get the value type */
	public EMetricValueType getType() {
		return valueType;
	}

	/** Get the value */
	public Object getValue() {
		return value;
	}

	/** Get the display text representation of the value */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/** Get the metric value as String, formatted in an exact and parse-able manner */
	public String getStringValue() {
		return stringValue;
	}

	public String getName() {
		return name;
	}

	public String getMetricName() {
		return getName();
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Get the aggregation strategy */
	public MetricDirectorySchemaEntry.EAggregation getAggregation() {
		// Keeps callers and equals from ever seeing a null aggregation.
		if (aggregation == null) {
			return MetricDirectorySchemaEntry.EAggregation.NONE;
		}
		return aggregation;
	}

	/** Get the description of the metric */
	public String getDescription() {
		return description;
	}

	/** Get the properties of the metric */
	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	/** Get the delta to the previous value */
	public TrendDelta getTrendDelta() {
		return trendDelta;
	}

	/** Whether the metric is available in the TS project. */
	public boolean isAvailableInProject() {
		return availableInProject;
	}

	/** Get the metric value type. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Get the trend */
	public ETrend getTrend() {
		return trend;
	}

	/** Get the metric threshold */
	public EvaluatedMetricThreshold getMetricThreshold() {
		// Returns the field serialised as "metricThresholds"; may be null.
		return metricThresholds;
	}

	/** Get the sub path */
	public String getSubPath() {
		return subPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricAssessment that = (MetricAssessment) o;
		// Includes the derived displayName and subPath. Aggregation is compared through
		// getAggregation, so null and NONE match. value uses its own equals, so numbers of
		// different boxed classes, such as 1 and 1.0, are unequal.
		return availableInProject == that.availableInProject &&
				Objects.equals(name, that.name) &&
				Objects.equals(displayName, that.displayName) &&
				Objects.equals(description, that.description) &&
				Objects.equals(value, that.value) &&
				Objects.equals(stringValue, that.stringValue) &&
				Objects.equals(formattedTextValue, that.formattedTextValue) &&
				Objects.equals(subPath, that.subPath) && valueType == that.valueType &&
				rating == that.rating && trend == that.trend &&
				Objects.equals(trendDelta, that.trendDelta) && Objects.equals(properties, that.properties) &&
				getAggregation() == that.getAggregation() &&
				Objects.equals(metricThresholds, that.metricThresholds);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, with aggregation again read through
		// getAggregation, so instances equal under a null or NONE aggregation get the same hash.
		return Objects.hash(name, displayName, description, value, stringValue, formattedTextValue, subPath, valueType,
				rating, trend, trendDelta, properties, getAggregation(), availableInProject, metricThresholds);
	}
}
