package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for a metric value.
 * 
 * There is a subclass for each metric value type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({
		// With type info by class, the JSON carries the concrete class name. Renaming or moving a
		// subclass therefore stops previously written JSON from being read back.
		@JsonSubTypes.Type(NumericMetricValue.class),
		@JsonSubTypes.Type(TimestampMetricValue.class),
		@JsonSubTypes.Type(AssessmentMetricValue.class),
		@JsonSubTypes.Type(CounterSetMetricValue.class)
})
@ExportToJavaScript
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	/** Constant for JSON property name for schema entry. */
	protected static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";
	/** Constant for JSON property name for value. */
	protected static final String VALUE_PROPERTY = "value";

	/** The {@link MetricDirectorySchemaEntry} for the value. */
	@JsonProperty(SCHEMA_ENTRY_PROPERTY)
	private final MetricDirectorySchemaEntry schemaEntry;

	/**
	 * The raw value. For assessment metrics this is a {@link Assessment} instance,
	 * for numeric metrics a {@link Double} value, for counter set metrics a
	 * {@link CounterSet} and for timestamp metrics a {@link Long} value that
	 * represents a unix epoch in milliseconds.
	 */
	@JsonProperty(VALUE_PROPERTY)
	@ExportAsType(value = "number|ts.data.Assessment|ts.data.CounterSet")
	@Nullable
	private final T value;

	/** Constructor for Json deserialization */
	public MetricValueBase(
			MetricDirectorySchemaEntry schemaEntry,
			@Nullable T value) {

		// A null value is the absent state that isValuePresent reports. Unlike the factory, this
		// constructor does not check schemaEntry for null.
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Creates a new {@link MetricValueBase} like {@code
	 * createWithOptional(schemaEntry, Optional.ofNullable(rawValue)) }.
	 */
	public static MetricValueBase<?> createWithRawValue(
			MetricDirectorySchemaEntry schemaEntry, Object rawValue) {

		// Without this guard, an Optional would be wrapped again, and the cast in
		// createWithOptional would fail with a less telling ClassCastException.
		CCSMAssert.isFalse(rawValue instanceof Optional, "Use createWithOptional instead.");
		return createWithOptional(schemaEntry, Optional.ofNullable(rawValue));
	}

	/**
	 * Creates a new {@link MetricValueBase} based on the value type.
	 * 
	 * @param schemaEntry
	 *            The {@link MetricDirectorySchemaEntry} for the value.
	 * @param optionalValue
	 *            The raw value in an Optional wrapper. When
	 *            {@code schemaEntry.getValueType()} is ASSESSMENT
	 *            this must be a {@link Assessment} instance. When
	 *            {@code schemaEntry.getValueType()} is NUMERIC
	 *            this must be a {@link Double} value. When
	 *            {@code schemaEntry.getValueType()} is
	 *            COUNTER_SET this must be a instance of
	 *            {@link CounterSet}. When {@code schemaEntry.getValueType()} is
	 *            TIMESTAMP this is a {@link Long}-value that
	 *            represents a unix epoch in milliseconds.
	 */
	public static MetricValueBase<?> createWithOptional(
			MetricDirectorySchemaEntry schemaEntry, Optional<?> optionalValue) {
		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(optionalValue);

		// An empty Optional yields an instance whose isValuePresent is false.
		Object value = optionalValue.orElse(null);
		// A raw value of the wrong class fails the cast below with ClassCastException; for
		// example, an Integer for NUMERIC fails, because it is not unboxed to Double. Null always
		// passes the cast. A null value type makes the switch itself throw NullPointerException.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			return new NumericMetricValue(schemaEntry, (Double) value);
		case ASSESSMENT:
			return new AssessmentMetricValue(schemaEntry, (Assessment) value);
		case TIMESTAMP:
			return new TimestampMetricValue(schemaEntry, (Long) value);
		case COUNTER_SET:
			return new CounterSetMetricValue(schemaEntry, (CounterSet<?>) value);
		default:
			throw new IllegalArgumentException("Unexpected value type: " + schemaEntry.getValueType());
		}
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/** {@inheritDoc} */
	@Override
	public T getOrNull() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public T getRawValue() {
		// Callers must check isValuePresent first or use getOrNull when the value may be absent.
		CCSMAssert.isNotNull(value, "Raw value cannot be accessed for Null value");
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValuePresent() {
		return value != null;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText() {
		// An absent value displays as an empty string. The call dispatches to the subclass
		// override of the one-argument form.
		return toDisplayText("");
	}

	/** {@inheritDoc} */
	@Override
	public String toParseableString() {
		return toParseableString("");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Implementing classes can provide date format and classes with complex values can
	 * provide a custom text representation.
	 */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		return value.toString();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Implementing classes can provide date format and classes with complex values can
	 * provide a custom parseable string representation.
	 */
	@Override
	public String toParseableString(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		// For a Double this is Double.toString. For example, 1234.5678 gives "1234.5678" here,
		// while the numeric display text gives "1234.568".
		return value.toString();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Defaults to {@link #getValueAsDouble(ETrafficLightColor)} with the given color.
	 */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		// This is overridden where a color's rating combines several counts, as for yellow in
		// assessments.
		return getValueAsDouble(color);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @implSpec Delegates to {@link #getPresentValueAsDouble(ETrafficLightColor)}
	 *           after checking for {@link #isValuePresent()}.
	 */
	@Override
	public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}

		// Only this presence check lets subclasses implement getPresentValueAsDouble without
		// handling null.
		return Optional.of(getPresentValueAsDouble(color));
	}

	/**
	 * Handle the case if it is clear, that the underlying value is present.
	 * 
	 * You will find this called in methods, which called
	 * {@link #isValuePresent()} beforehand, so no need to double check the nullability
	 * of the value.
	 */
	protected abstract double getPresentValueAsDouble(ETrafficLightColor color);
}
