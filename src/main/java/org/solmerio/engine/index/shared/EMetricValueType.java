package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * The possible types of values for metrics.
 */
public enum EMetricValueType {

	/** A numeric value, the default. */
	NUMERIC(0.0, Double.class, EAggregation.MIN, EAggregation.MAX, EAggregation.SUM),

	/**
	 * A timestamp value, which is a Java long field as defined in
	 * {@link System#currentTimeMillis()}.
	 */
	TIMESTAMP(0L, Long.class, EAggregation.MIN, EAggregation.MAX),

	/** An assessment value. */
	ASSESSMENT(new Assessment(), Assessment.class, EAggregation.SUM),

	/** A CounterSet value. Only UNION is supported. */
	COUNTER_SET(new CounterSet(), CounterSet.class, EAggregation.UNION);

	/**
	 * The valueClass of the metrics refered in the metric column schema.
	 * Metric values will be of that class or null.
	 */
	private final Class<? extends Serializable> valueClass;

	/** Defines the supported aggregation types. */
	private final Set<EAggregation> supportedAggregations = EnumSet.noneOf(EAggregation.class);

	/** An 'empty' default value. */
	private final Object defaultValue;

	/**
	 * Creates the metric value type, whose values must be instances of the given
	 * class.
	 */
	private EMetricValueType(Object defaultValue, Class<? extends Serializable> valueClass,
			EAggregation... supportedAggregations) {
		// The default value is not checked against valueClass. Each constant pairs them itself,
		// for example 0.0 with Double and 0L with Long.
		this.defaultValue = defaultValue;
		this.valueClass = valueClass;
		// The EnumSet collapses repeated aggregations.
		this.supportedAggregations.addAll(Arrays.asList(supportedAggregations));
	}

	/**
	 * Getter for valueClass.
	 */
	public Class<? extends Serializable> getValueClass() {
		return valueClass;
	}

	/** Returns true if this value type supports the given aggregation. */
	public boolean supportsAggregation(EAggregation aggregation) {
		// A null aggregation counts as supported by every value type.
		return aggregation == null || supportedAggregations.contains(aggregation);
	}

	/** Getter. */
	public Object getDefaultValue() {
		// Each constant holds a single default instance, so mutating the Assessment or CounterSet
		// returned here affects every later caller.
		return defaultValue;
	}
}
