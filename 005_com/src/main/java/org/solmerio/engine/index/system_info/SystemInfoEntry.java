package org.solmerio.engine.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.OptionalDouble;

/** Generic key/value type to hold information about the system. */
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Formatter for all numerical values. */
	private static final NumberFormat FORMAT = NumberFormat.getInstance(Locale.US);
	static {
		// Only one decimal
		FORMAT.setMaximumFractionDigits(1);
		FORMAT.setMinimumFractionDigits(0);
	}

	/** Name for this entry. */
	@JsonProperty("name")
	private final String name;

	/**
	 * Value for this entry. The text may have been formatted, e.g. with a unit
	 * or fraction digits.
	 */
	@JsonProperty("value")
	private final String value;

	/** The actual numeric value to analyze it. May be <0 if there is no value. */
	@JsonProperty("numericValue")
	private final double numericValue;

	/**
	 * Creates a non-numerical entry.
	 *
	 * @param name
	 *            descriptive identifier of the entry.
	 * @param value
	 *            English human-readable description of this entry.
	 */
	public SystemInfoEntry(String name, String value) {
		// -1 marks a text-only entry, so getNumericValue returns empty for it.
		this(name, value, -1);
	}

	/** Creates a numerical value. */
	public SystemInfoEntry(String name, double value) {
		// Keeps the unrounded number for analysis while the shown text is cut to one decimal.
		this(name, FORMAT.format(value), value);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param name
	 *            descriptive identifier of the entry.
	 * @param value
	 *            English human-readable description of this entry.
	 * @param numericValue
	 *            The actual numerical value to analyze it. May be <0 to indicate
	 *            that this entry only has a textual value.
	 */
	public SystemInfoEntry(String name, String value, double numericValue) {
		this.name = name;
		this.value = value;
		this.numericValue = numericValue;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #value */
	public String getValue() {
		return value;
	}

	/** @see #numericValue */
	public OptionalDouble getNumericValue() {
		// Any negative number counts as "no value", so a real negative measurement cannot be
		// stored.
		if (numericValue < 0) {
			return OptionalDouble.empty();
		}
		return OptionalDouble.of(numericValue);
	}
}
