package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric value class for {@link EMetricValueType#NUMERIC} metric type.
 */
public class NumericMetricValue extends MetricValueBase<Double> {

	/** Number format pattern for numeric value */
	private static final String NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE = "###.###";

	/** Constructor */
	@JsonCreator
	public NumericMetricValue(
			@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Double value) {

		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Returns a number with maximum three digits decimal places and no grouping.
	 */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}
		// A new format is built on each call because DecimalFormat is not thread safe, so it
		// cannot be shared as a constant. The pattern has no grouping separator and rounds to at
		// most three decimals: 1234.5678 gives "1234.568" and 2.0 gives "2".
		return createNumberFormat(NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE).format(getRawValue());
	}

	/**
	 * Creates a {@link DecimalFormat} instance with locale {@link Locale#US} and
	 * the given pattern.
	 * 
	 * <b>{@link DecimalFormat} is not threadsafe!</b>
	 */
	public static DecimalFormat createNumberFormat(String pattern) {
		// Locale.US fixes the decimal separator to '.' regardless of the default locale. The cast
		// relies on the US number instance being a DecimalFormat.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern(pattern);
		return decimalFormat;
	}

	/**
	 * Returns the Double value as double.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The color is ignored, because a numeric value has only one component.
		return getRawValue().doubleValue();
	}

}
