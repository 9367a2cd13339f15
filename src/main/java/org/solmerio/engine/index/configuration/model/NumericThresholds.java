package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Represents the yellow and red thresholds of a numeric config option, transfered as json string.
 */
public class NumericThresholds implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * This name is shared by the field annotation and the creator parameter, so the JSON key stays
	 * the same in both.
	 */
	private static final String YELLOW_THRESHOLD_PROPERTY = "yellowThreshold";

	private static final String RED_THRESHOLD_PROPERTY = "redThreshold";

	/** Number indicating the lower threshold */
	@JsonProperty(YELLOW_THRESHOLD_PROPERTY)
	private int yellowThreshold;

	/** Number indicating the upper threshold */
	@JsonProperty(RED_THRESHOLD_PROPERTY)
	private int redThreshold;

	/** Constructor */
	@JsonCreator
	public NumericThresholds(@JsonProperty(YELLOW_THRESHOLD_PROPERTY) int yellowThreshold,
			@JsonProperty(RED_THRESHOLD_PROPERTY) int redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	public int getYellowThreshold() {
		return yellowThreshold;
	}

	public int getRedThreshold() {
		return redThreshold;
	}

	/** Multiply the yellow and red threshold values by a given factor */
	public void multiply(int multiplicator) {
		// Both values are scaled in place with int arithmetic. For example, 10 and 20 multiplied
		// by 3 become 30 and 60. Large products can overflow, and a negative factor reverses their
		// order.
		yellowThreshold *= multiplicator;
		redThreshold *= multiplicator;
	}
}
