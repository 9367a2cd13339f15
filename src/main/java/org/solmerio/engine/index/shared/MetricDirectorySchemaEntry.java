package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Metadata describing a single metric within a metric directory. Each metric has a name, an {@link EAggregation} and a
 * {@link EMetricValueType}.
 */
@ExportToJavaScript
public class MetricDirectorySchemaEntry implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 1;

	/** The property name name. */
	private static final String NAME_PROPERTY = "name";

	/** The property description name. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** The property aggregation name. */
	private static final String AGGREGATION_PROPERTY = "aggregation";

	/** The property properties name. */
	private static final String PROPERTIES_PROPERTY = "properties";

	/** The property value type name. */
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/** Name of the property. */
	@JsonProperty(value = NAME_PROPERTY)
	private final String name;

	/** Description of the property. */
	@JsonProperty(value = DESCRIPTION_PROPERTY)
	private final String description;

	/** Aggregation method. */
	@JsonProperty(value = AGGREGATION_PROPERTY)
	private final EAggregation aggregation;

	/** The metric properties. */
	@JsonProperty(value = PROPERTIES_PROPERTY)
	private final EnumSet<EMetricProperty> properties;

	/** Value type of the metric. */
	@JsonProperty(value = VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty(value = NAME_PROPERTY) String name,
			@JsonProperty(value = DESCRIPTION_PROPERTY) String description,
			@JsonProperty(value = AGGREGATION_PROPERTY) EAggregation aggregation,
			@JsonProperty(value = VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(value = PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties) {
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		// EnumSet.copyOf on an EnumSet also accepts an empty set. The copy keeps callers from
		// changing this entry's properties afterwards. A null set, for example JSON without
		// "properties", throws.
		this.properties = EnumSet.copyOf(properties);
	}

	/** Returns name of the property. */
	public String getName() {
		return name;
	}

	/** Returns description of the property. */
	public String getDescription() {
		return description;
	}

	/** Returns aggregation method. */
	public EAggregation getAggregation() {
		return aggregation;
	}

	/** Whether this metric should not be displayed directly by default. */
	public boolean isHidden() {
		// Hidden means nothing more than having the HIDDEN property.
		return hasProperty(EMetricProperty.HIDDEN);
	}

	/** Returns the value type of the metric. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Whether this metric has the given property. */
	public boolean hasProperty(EMetricProperty property) {
		return properties.contains(property);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Description, aggregation and properties are left out of the text.
		return name + ":" + valueType;
	}

	/** Defines how to aggregate the property for the parent directory */
	@ExportToJavaScript
	public static enum EAggregation {
		/** Aggregation by summation */
		SUM,
		/** Aggregation by getting the minimum value */
		MIN,
		/** Aggregation by getting the maximum value */
		MAX,
		/** Aggregation by getting a union of all values */
		UNION;
	}

	/** Gets the complete set of properties */
	public EnumSet<EMetricProperty> getProperties() {
		// This returns the internal set, so changes made by a caller also change what hasProperty
		// reports.
		return properties;
	}
}
