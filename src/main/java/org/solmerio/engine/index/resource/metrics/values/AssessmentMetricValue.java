package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric value class for {@link EMetricValueType#ASSESSMENT} metric type.
 */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	/** Constant to convert empty assessment to textual representation */
	private static final Assessment GREEN_EMPTY_ASSESSMENT = new Assessment(ETrafficLightColor.GREEN);

	/** Constructor */
	@JsonCreator
	public AssessmentMetricValue(
			@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Assessment value) {

		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}

		Assessment assessment = getRawValue();

		// A present but empty assessment is shown as the single-green constant. An absent value is
		// handled above and gets the caller's text instead.
		if (assessment.getSize() == 0) {
			// an empty assessment is displayed as Green, so should be its
			// textual representation to be consistent
			assessment = GREEN_EMPTY_ASSESSMENT;
		}
		return assessment.toFormattedColors();
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText() {
		// The null text is the formatted form of an empty assessment, so it bypasses the green
		// substitution above. A missing value and a present empty one can therefore display
		// differently.
		return toDisplayText(new Assessment().toFormattedColors());
	}

	/** {@inheritDoc} */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The frequency is taken relative to the total size; for example, 3 red entries out of 12
		// give 0.25.
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * For Yellow, the ratio of Yellow and Red entries combined is returned.
	 */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}

		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			return getValueAsDouble(color);
		} else if (color == ETrafficLightColor.YELLOW) {
			// Red counts as at least yellow, so 2 yellow plus 1 red out of 10 entries gives 0.3.
			// An empty assessment gives 0 through getRatio.
			return Optional.of(
					getPresentValueAsDouble(ETrafficLightColor.YELLOW) +
							getPresentValueAsDouble(ETrafficLightColor.RED));
		}

		// An absent value has already returned empty above, so an unsupported color only throws
		// when a value is present.
		throw new IllegalArgumentException("Unsupported threshold color: " + color);
	}

	/**
	 * Calculate the ratio between the given counter value and the size of the specified
	 * assessment
	 * 
	 * @return Zero if the total number of items in the assessment is zero; the ratio
	 *         otherwise.
	 */
	private static double getRatio(int counterValue, Assessment assessment) {
		if (assessment.getSize() == 0) {
			return 0;
		}
		// The cast avoids integer division, which would give 0 for any counter smaller than the
		// size.
		return ((double) counterValue) / assessment.getSize();
	}
}
